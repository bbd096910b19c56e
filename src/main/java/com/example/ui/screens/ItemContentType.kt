/*
 * Turns a per-item content type function into an index-based one over items.
 */
package com.example.ui.screens

private class ItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
