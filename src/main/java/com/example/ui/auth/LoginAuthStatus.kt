/*
 * Tracks the sign-in lifecycle: idle, in progress, succeeded, or failed with a message.
 */
package com.example.ui.auth

sealed interface LoginAuthStatus {
    data object Idle : LoginAuthStatus
    data object Authenticating : LoginAuthStatus
    data object Authenticated : LoginAuthStatus
    data class Error(val message: String) : LoginAuthStatus
}
