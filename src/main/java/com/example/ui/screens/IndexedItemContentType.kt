/*
 * Maps an index to the content type of items[index], which may be null.
 */
package com.example.ui.screens

internal class IndexedItemContentType<T>(
    private val items: List<T>,
    private val contentType: (T) -> Any?
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
