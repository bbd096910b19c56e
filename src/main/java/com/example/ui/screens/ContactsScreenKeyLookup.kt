/*
 * Adapts a per-request key selector to an index lookup by reading the request at that position in
 * items.
 */
package com.example.ui.screens

import com.example.data.model.ContactRequest

class ContactsScreenKeyLookup(
    private val key: Function1<ContactRequest, Any?>,
    private val items: List<ContactRequest>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
