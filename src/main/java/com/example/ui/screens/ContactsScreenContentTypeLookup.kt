/*
 * Maps a list index to a content type by applying the per-request selector to the request at that
 * index.
 */
package com.example.ui.screens

import com.example.data.model.ContactRequest

class ContactsScreenContentTypeLookup(
    private val contentType: Function1<ContactRequest, Any?>,
    private val items: List<ContactRequest>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
