/*
 * Models the three outcomes of an OTP request, so callers must handle a sent code, instant
 * verification and an error in a `when` expression.
 */
package com.example.data.repository

import com.example.data.model.OtpChannel
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthProvider

sealed interface OtpSendResult {
    /**
     * The resending token may be null, and it can be passed back to requestOtp for a later resend.
     */
    data class CodeSent(
        val verificationId: String,
        val resendingToken: PhoneAuthProvider.ForceResendingToken?,
        val channel: OtpChannel,
    ) : OtpSendResult

    data class InstantVerified(
        val credential: PhoneAuthCredential,
        val channel: OtpChannel,
    ) : OtpSendResult

    /**
     * fallbackToSmsSuggested defaults to false, so an error suggests switching to SMS only when
     * the flag is set explicitly.
     */
    data class Error(
        val message: String,
        val fallbackToSmsSuggested: Boolean = false,
    ) : OtpSendResult
}
