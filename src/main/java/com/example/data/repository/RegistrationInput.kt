/*
 * Carries the data for registering a user, with defaults for profile extras, and derives a
 * normalized username.
 */
package com.example.data.repository

import java.util.Locale

data class RegistrationInput(
    val username: String,
    val displayName: String,
    val bio: String = "Connected on DL Chat",
    val avatarColor: String = "#00E5FF",
    val discoverable: Boolean = true
) {
    /**
     * Maps "  Ann-Lee! " to "ann_lee" by trimming, lowercasing, turning other characters into '_',
     * stripping edge underscores, and keeping 30 characters, so "!!!" yields "".
     */
    fun sanitizedUsername(): String =
        username.trim()
            .lowercase(Locale.ROOT)
            .replace(Regex("[^a-z0-9_]"), "_")
            .trim('_')
            .take(30)
}
