/*
 * Turns a per-item content-type function into an index-based one by applying contentType to
 * items[index].
 */
package com.example.ui.screens

internal class ChatInfoSheetItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
