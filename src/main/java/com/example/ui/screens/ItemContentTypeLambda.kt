/*
 * Turns a per-item content-type function into an index lookup over the given items list.
 */
package com.example.ui.screens

/**
 * Maps a lazy list index to the content type of the item at that index.
 */
class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
