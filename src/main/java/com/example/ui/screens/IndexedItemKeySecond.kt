/*
 * Maps an index to key(items[index]); an index outside 0 until items.size throws.
 */
package com.example.ui.screens

internal class IndexedItemKeySecond<T>(
    private val items: List<T>,
    private val key: (T) -> Any
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
