/*
 * Maps a lazy-list index to the content type of the profile there.
 */
package com.example.ui.screens

import com.example.data.model.UserProfile

class ContentTypeLookup2(
val contentType: (UserProfile) -> Any?,
val items: List<UserProfile>
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
