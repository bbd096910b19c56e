/*
 * Turns a per-item content-type function into an index lookup; the result may be null.
 */
package com.example.ui.screens

class NewConversationContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
