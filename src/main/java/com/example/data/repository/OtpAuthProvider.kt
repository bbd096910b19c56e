/*
 * Sends a one-time code over an OtpChannel to an E.164 phone number, optionally with a resend
 * token, and reports the outcome as an OtpSendResult.
 */
package com.example.data.repository

import android.app.Activity
import com.example.data.model.OtpChannel
import com.google.firebase.auth.PhoneAuthProvider

interface OtpAuthProvider {
    val channel: OtpChannel

    suspend fun requestOtp(
        activity: Activity,
        phoneE164: String,
        resendToken: PhoneAuthProvider.ForceResendingToken? = null,
    ): OtpSendResult
}
