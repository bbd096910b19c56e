/*
 * Requests an SMS one-time code for the target number through a Firebase-backed OtpAuthProvider
 * and turns the outcome into the caller's Compose state. When a code is sent, the verification id
 * is stored. An instant verification passes its credential, with the current country and WhatsApp
 * opt-in, to onVerifyCredential. An error shows its message. busy is cleared on every path.
 */
package com.example.ui.screens

import android.app.Activity

import androidx.compose.runtime.MutableState

import com.example.core.CountryDialCode
import com.example.data.repository.FirebaseSmsOtpProvider
import com.example.data.repository.OtpAuthProvider
import com.example.data.repository.OtpSendResult
import com.google.firebase.Firebase
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.auth

/**
 * Demande l'envoi d'un code OTP par SMS via Firebase au numéro cible, puis met à jour l'état
 * du dialogue : identifiant de vérification, vérification instantanée ou message d'erreur.
 */
suspend fun sendPhoneNumberOtp(
    activity: Activity,
    target: String,
    onVerifyCredential: (PhoneAuthCredential, CountryDialCode, Boolean, onResult: (Boolean, String?) -> Unit) -> Unit,
    verificationId: MutableState<String?>,
    busy: MutableState<Boolean>,
    country: MutableState<CountryDialCode>,
    whatsappOptIn: MutableState<Boolean>,
    onDismiss: () -> Unit,
    errorMsg: MutableState<String?>,
) {
    val auth = Firebase.auth
    val provider: OtpAuthProvider = FirebaseSmsOtpProvider(auth)
    when (val result = provider.requestOtp(activity, target)) {
        is OtpSendResult.CodeSent -> {
            verificationId.value = result.verificationId
            busy.value = false
        }
        is OtpSendResult.InstantVerified -> {
            // Here busy stays true until the callback runs. Then success closes the dialog through
            // onDismiss, and failure shows the returned error.
            onVerifyCredential(result.credential, country.value, whatsappOptIn.value) { success, error ->
                busy.value = false
                if (success) onDismiss() else errorMsg.value = error
            }
        }
        is OtpSendResult.Error -> {
            // The request failed, so only the provider's message is shown.
            busy.value = false
            errorMsg.value = result.message
        }
    }
}
