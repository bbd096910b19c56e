/*
 * Resolves an index to contentType(items[index]); a null result passes through unchanged, and bad
 * indexes throw.
 */
package com.example.ui.screens

internal class IndexedItemContentTypeSecond<T>(
    private val items: List<T>,
    private val contentType: (T) -> Any?
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
