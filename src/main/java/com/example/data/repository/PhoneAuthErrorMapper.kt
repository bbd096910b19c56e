/*
 * Maps phone-verification failures to fixed user-facing strings, choosing first by exception class
 * and then, for auth exceptions, by their error code. Nothing is stored between calls, so each
 * result depends only on the error passed in.
 */
package com.example.data.repository

import android.content.Context
import com.google.firebase.FirebaseNetworkException
import com.google.firebase.FirebaseTooManyRequestsException
import com.google.firebase.auth.FirebaseAuthException

/** Turns Firebase phone-auth exceptions into copy users can act on. */
object PhoneAuthErrorMapper {
    /**
     * The `when` takes the first matching branch, so class checks decide before any code lookup.
     * Codes ERROR_TOO_MANY_REQUESTS and ERROR_QUOTA_EXCEEDED share one text. Unknown codes and
     * other throwables fall back to localizedMessage, and only when that is null to a fixed
     * default, so the result is never null. For example, an auth exception with code
     * "ERROR_SESSION_EXPIRED" returns the resend prompt.
     */
    fun map(@Suppress("UNUSED_PARAMETER") context: Context?, error: Throwable): String = when (error) {
        is FirebaseTooManyRequestsException ->
            "Too many verification attempts. Please wait a few minutes before requesting another code."
        is FirebaseNetworkException ->
            "You're offline. Check your internet connection and try again."
        is FirebaseAuthException -> when (error.errorCode) {
            "ERROR_TOO_MANY_REQUESTS" ->
                "SMS verification limit reached temporarily. Try again shortly."
            "ERROR_INVALID_PHONE_NUMBER" ->
                "That phone number isn't valid. Check your country code and digits."
            "ERROR_INVALID_VERIFICATION_CODE" ->
                "That 6-digit code doesn't match. Check the SMS and try again."
            "ERROR_SESSION_EXPIRED" ->
                "Your verification code expired. Tap Resend code to get a new one."
            "ERROR_CREDENTIAL_ALREADY_IN_USE" ->
                "This phone number is already linked to another DL Chat account."
            "ERROR_PROVIDER_ALREADY_LINKED" ->
                "A phone number is already linked to this account. Use change phone number instead."
            "ERROR_APP_NOT_AUTHORIZED", "ERROR_CAPTCHA_CHECK_FAILED" ->
                "Device verification check failed. Ensure Play Services and device integrity checks are configured."
            "ERROR_QUOTA_EXCEEDED" ->
                "SMS verification limit reached temporarily. Try again shortly."
            else -> error.localizedMessage ?: "Couldn't verify that phone number right now."
        }
        else -> error.localizedMessage ?: "Couldn't complete phone verification. Please try again."
    }
}
