/*
 * Maps an index to a key by reading items[index] and applying the key function to it.
 */
package com.example.ui.screens

class ChatItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
