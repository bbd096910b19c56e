/*
 * Holds one page of contacts, where total defaults to this page's size.
 */
package com.example.core

data class TextLkContactsPage(
    val contacts: List<TextLkContact>,
    val currentPage: Int = 1,
    val lastPage: Int = 1,
    val total: Int = contacts.size,
)
