/*
 * Holds the registration form's values and status flags as one immutable snapshot, turns them into
 * repository input, and derives the preview text and a single error for display.
 */
package com.example.ui.auth

import com.example.data.repository.RegistrationInput
import com.example.ui.theme.accentColorOptions

data class RegisterUiState(
    val displayName: String = "",
    val username: String = "",
    val bio: String = "Connected on DL Chat",
    val avatarColorHex: String = accentColorOptions.first().second,
    val discoverable: Boolean = true,
    val isLoading: Boolean = false,
    val validationError: String? = null,
    val authError: String? = null,
    val isEmailPasswordEnabled: Boolean = false,
    val registrationComplete: Boolean = false
) {
    fun toRegistrationInput(): RegistrationInput = RegistrationInput(
        username = username,
        displayName = displayName,
        bio = bio,
        avatarColor = avatarColorHex,
        discoverable = discoverable
    )

    /**
     * Shows the username after sanitizedUsername() and falls back to a fixed placeholder when that
     * result is blank.
     */
    val previewHandle: String
        get() = toRegistrationInput().sanitizedUsername().ifBlank { "handle" }

    val previewDisplayName: String
        get() = displayName.trim().ifBlank { "New Operator" }

    /**
     * A validation error takes precedence over an auth error when both are set.
     */
    val combinedError: String?
        get() = validationError ?: authError
}
