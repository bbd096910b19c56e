/*
 * Turns a per-item key function into an index lookup; out-of-range indexes throw.
 */
package com.example.ui.screens

/**
 * Maps a lazy list index to the key of the item at that index.
 */
class ItemKeyLambda(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
