/*
 * Drives the registration screen by keeping all form data in one state flow that the UI observes
 * through uiState. Field handlers copy edits into that snapshot, truncating text and clearing
 * errors. registerWithGoogle validates the current snapshot and then passes it to the repository's
 * interactive sign-in. The state moves from a validation error, or through loading, to either
 * completion or an auth error, and the caller is notified through a callback on success.
 */
package com.example.ui.auth

import android.app.Activity
import android.content.Context
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.R
import com.example.data.repository.AuthRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class RegisterViewModel(
    private val authRepository: AuthRepository
) : ViewModel() {
    private val _uiState = MutableStateFlow(RegisterUiState())
    val uiState: StateFlow<RegisterUiState> = _uiState.asStateFlow()

    fun onDisplayNameChanged(value: String) {
        // The text handlers cap input length at 60, 30 and 240 characters, and each edit clears
        // both errors so a stale message disappears.
        _uiState.update { it.copy(displayName = value.take(60), validationError = null, authError = null) }
    }

    fun onUsernameChanged(value: String) {
        _uiState.update { it.copy(username = value.take(30), validationError = null, authError = null) }
    }

    fun onBioChanged(value: String) {
        _uiState.update { it.copy(bio = value.take(240), validationError = null, authError = null) }
    }

    fun onAvatarColorSelected(colorHex: String) {
        _uiState.update { it.copy(avatarColorHex = colorHex) }
    }

    fun onDiscoverableChanged(discoverable: Boolean) {
        _uiState.update { it.copy(discoverable = discoverable) }
    }

    fun clearErrors() {
        _uiState.update { it.copy(validationError = null, authError = null) }
    }

    fun registerWithGoogle(
        activity: Activity?,
        onRegistered: () -> Unit,
        localizedContext: Context? = activity,
    ) {
        // Falls back to the activity when no localized context is given; if both are null, the
        // hard-coded strings below are used.
        val appContext = localizedContext ?: activity
        val input = _uiState.value.toRegistrationInput()
        val validation = AuthRepository.validateRegistrationInput(input, appContext)
        if (validation != null) {
            _uiState.update { it.copy(validationError = validation, authError = null) }
            return
        }
        // The interactive flow needs the activity, so when it is missing this is reported as an
        // auth error, but only after validation has passed.
        val ctx = activity ?: run {
            val msg = appContext?.getString(R.string.auth_activity_unavailable)
                ?: "Unable to open the sign-in window right now."
            _uiState.update { it.copy(authError = msg) }
            return
        }
        _uiState.update { it.copy(isLoading = true, authError = null, validationError = null) }
        viewModelScope.launch {
            authRepository.signInInteractive(ctx, input, appContext)
                .onSuccess {
                    // Loading is cleared before onRegistered runs, and registrationComplete stays
                    // true afterwards.
                    _uiState.update { it.copy(isLoading = false, authError = null, registrationComplete = true) }
                    onRegistered()
                }
                .onFailure { error ->
                    val message = when (error) {
                        is GetCredentialCancellationException -> appContext?.getString(R.string.auth_register_cancelled)
                            ?: "Setup was canceled. Choose your account when you're ready."
                        else -> error.localizedMessage
                            ?: appContext?.getString(R.string.auth_register_failed)
                            ?: "We couldn't create your account right now. Try again."
                    }
                    // Cancellation gets its own message, and other failures use the exception's
                    // localized message before the generic string.
                    _uiState.update { it.copy(isLoading = false, authError = message) }
                }
        }
    }
}
