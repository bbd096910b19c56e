/*
 * Returns null for every user profile, so all profiles share one content type.
 */
package com.example.ui.screens

import com.example.data.model.UserProfile

// Default content type: no type for any item.
object NullLookup : (UserProfile) -> Nothing? {
    override operator fun invoke(item: UserProfile): Nothing? {
        return null
    }
}
