/*
 * Looks up the item at an index and passes it to a content-type function, so the index must lie
 * within items.
 */
package com.example.ui.screens

class ItemContentTypeProvider(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
