/*
 * Adapts an item-based key function to index lookups, so an out-of-range index throws from the
 * list access.
 */
package com.example.ui.screens

// Maps a list index to the key of the item at that index.
class ItemKeyProvider(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
