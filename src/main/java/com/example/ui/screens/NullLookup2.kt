/*
 * Returns null for any string it is given.
 */
package com.example.ui.screens

// Default content type: no type for any item.
object NullLookup2 : (String) -> Nothing? {
    override operator fun invoke(item: String): Nothing? {
        return null
    }
}
