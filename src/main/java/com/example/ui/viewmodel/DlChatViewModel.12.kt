/*
 * Runs account deletion and phone-credential linking through the auth repository on
 * viewModelScope, and turns each Result into a message held in a private status banner flow.
 * Callers that link a phone also get a callback with the success flag and the error text. Deletion
 * reports only through the banner.
 */
package com.example.ui.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.R
import com.example.core.CountryDialCode
import com.example.data.model.OtpChannel
import com.example.data.repository.AuthRepository
import com.google.firebase.auth.PhoneAuthCredential
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class DlChatViewModel(
    private val authRepository: AuthRepository
) : ViewModel() {
    /**
     * Holds the latest outcome message. It is null until an operation finishes, and each later
     * result overwrites it.
     */
    private val _statusBanner = MutableStateFlow<String?>(null)

    fun deleteAccount(context: Context) {
        viewModelScope.launch {
            // On failure the exception's own message is shown, and the reauthentication string is
            // used only when that message is null.
            authRepository.deleteAccount(context)
                .onSuccess { _statusBanner.value = s(R.string.vm_account_deleted) }
                .onFailure { error -> _statusBanner.value = error.message ?: s(R.string.vm_delete_reauth) }
        }
    }

    fun linkPhoneCredential(
        context: Context,
        credential: PhoneAuthCredential,
        country: CountryDialCode,
        whatsappOptIn: Boolean,
        onComplete: (Boolean, String?) -> Unit
    ) {
        viewModelScope.launch {
            // The channel is always FIREBASE_SMS here, whatever the WhatsApp opt-in flag says.
            authRepository.linkOrUpdatePhoneCredential(context, credential, country, OtpChannel.FIREBASE_SMS, whatsappOptIn)
                .onSuccess {
                    _statusBanner.value = "Phone number linked and verified."
                    // The banner is set before the callback runs, so it already holds the outcome
                    // when the caller is notified.
                    onComplete(true, null)
                }
                .onFailure { error ->
                    val message = error.message ?: "Couldn't link phone number."
                    _statusBanner.value = message
                    onComplete(false, message)
                }
        }
    }

    private companion object
}
