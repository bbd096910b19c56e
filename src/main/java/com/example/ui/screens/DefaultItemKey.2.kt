/*
 * A key function that ignores its argument and always returns null.
 */
package com.example.ui.screens

object DefaultItemKey : Function1<Any?, Nothing?> {
    override fun invoke(it: Any?): Nothing? {
        return null
    }
}
