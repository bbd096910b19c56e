/*
 * Adapts a content-type function to list indices via items[index]; null results pass through.
 */
package com.example.ui.screens

private class ItemTypeAt1(
    private val contentType: (item: Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
