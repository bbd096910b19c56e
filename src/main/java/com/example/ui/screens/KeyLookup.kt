/*
 * Resolves a lazy-list index to the key of the user profile at that index.
 */
package com.example.ui.screens

import com.example.data.model.UserProfile

class KeyLookup(
val key: (UserProfile) -> Any?,
val items: List<UserProfile>
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
