/*
 * Adapts a per-item content-type lambda to take an index, reading items[index] before calling it.
 */
package com.example.ui.screens

class ItemContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
