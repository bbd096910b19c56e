/*
 * Turns a per-item content-type function into an index lookup: invoke(i) returns
 * contentType(items[i]), which may be null.
 */
package com.example.ui.screens

class ItemContentTypeProvider(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
