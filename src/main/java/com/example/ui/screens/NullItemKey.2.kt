/*
 * Key function that ignores its item and always returns null.
 */
package com.example.ui.screens

/**
 * Default per-item lambda used by the lazy list: always yields null.
 */
object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
