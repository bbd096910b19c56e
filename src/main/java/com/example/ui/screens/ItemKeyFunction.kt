/*
 * Adapts a per-item key lambda to take an index by looking up items[index].
 */
package com.example.ui.screens

class ItemKeyFunction(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
