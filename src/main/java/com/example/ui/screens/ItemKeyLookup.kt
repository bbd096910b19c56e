/*
 * Turns a list index into a key by fetching that item and applying the key function.
 */
package com.example.ui.screens

/** Item key provider lambda (captured dependencies). */
private class ItemKeyLookup(
    private val key: (item: Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any {
        // The index must lie within items, or the list lookup throws.
        val item = items[index]
        return key(item)
    }
}
