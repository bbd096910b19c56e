/*
 * Turns a per-item key lambda into an index-based one, reading items by position.
 */
package com.example.ui.screens

// Maps a list index to the key of the item at that index
class SupportCenterItemKey<T>(private val key: (T) -> Any, private val items: List<T>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
