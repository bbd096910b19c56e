/*
 * Turns a per-item key function into an index lookup: invoke(i) returns key(items[i]).
 */
package com.example.ui.screens

class ItemKeyProvider(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
