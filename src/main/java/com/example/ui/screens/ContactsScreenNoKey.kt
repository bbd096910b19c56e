/*
 * Key selector that returns null for every request, so items get no custom key.
 */
package com.example.ui.screens

import com.example.data.model.ContactRequest

object ContactsScreenNoKey : Function1<ContactRequest, Nothing?> {
    override fun invoke(item: ContactRequest): Nothing? = null
}
