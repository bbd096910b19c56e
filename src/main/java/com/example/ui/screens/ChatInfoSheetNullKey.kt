/*
 * A key function that ignores its argument and always returns null.
 */
package com.example.ui.screens

internal object ChatInfoSheetNullKey : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
