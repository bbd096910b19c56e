/*
 * Adapts an item-key function to list indices by passing it items[index].
 */
package com.example.ui.screens

private class ItemKeyAt1(
    private val key: (item: Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
