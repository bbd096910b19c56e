/*
 * Indexing goes through List.get, so an out-of-range index throws before the key function runs.
 */
package com.example.ui.screens

/**
 * Maps a lazy-list index to the key of the item at that index.
 */
class ItemKeyAt(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return this.key.invoke(this.items.get(index))
    }
}
