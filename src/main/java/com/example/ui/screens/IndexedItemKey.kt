/*
 * Maps an index to key(items[index]); out-of-range indexes throw.
 */
package com.example.ui.screens

internal class IndexedItemKey<T>(
    private val items: List<T>,
    private val key: (T) -> Any
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
