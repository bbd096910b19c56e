/*
 * Key function that always returns null, whatever item it gets.
 */
package com.example.ui.screens

private object NoCallKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
