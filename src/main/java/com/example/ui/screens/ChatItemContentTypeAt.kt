/*
 * Maps an index to a content type by reading items[index] and applying contentType to it.
 */
package com.example.ui.screens

class ChatItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
