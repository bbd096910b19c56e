/*
 * A key function that ignores its argument and returns null for every item.
 */
package com.example.ui.screens

object ChatItemsNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
