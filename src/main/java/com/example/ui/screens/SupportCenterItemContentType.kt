/*
 * Turns a per-item content type lambda into an index lookup; an index outside items throws.
 */
package com.example.ui.screens

// Maps a list index to the content type of the item at that index
class SupportCenterItemContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
