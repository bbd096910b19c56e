/*
 * Turns a per-item key function into a per-index one by reading items[index] first; index must lie
 * within items.
 */
package com.example.ui.screens

class ChatItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
