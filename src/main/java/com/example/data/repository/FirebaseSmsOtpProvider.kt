/*
 * Sends the one-time code by SMS through Firebase phone verification. The callbacks of one
 * verifyPhoneNumber request resume the caller once: with the verification id and resend token
 * when the code is sent, with a credential when the number is verified without a typed code, or
 * with the mapped error message when verification fails.
 */
package com.example.data.repository

import android.app.Activity
import com.example.data.model.OtpChannel
import com.google.firebase.FirebaseException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthOptions
import com.google.firebase.auth.PhoneAuthProvider
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

class FirebaseSmsOtpProvider(
    private val auth: FirebaseAuth
) : OtpAuthProvider {

    override val channel: OtpChannel = OtpChannel.FIREBASE_SMS

    override suspend fun requestOtp(
        activity: Activity,
        phoneE164: String,
        resendToken: PhoneAuthProvider.ForceResendingToken?
    ): OtpSendResult = suspendCancellableCoroutine { continuation ->
        // Later callbacks of the same request (an auto-retrieval after onCodeSent) are ignored.
        fun finish(result: OtpSendResult) {
            if (continuation.isActive) continuation.resume(result)
        }
        val callbacks = object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
            override fun onVerificationCompleted(credential: PhoneAuthCredential) {
                finish(OtpSendResult.InstantVerified(credential, channel))
            }

            override fun onVerificationFailed(e: FirebaseException) {
                finish(OtpSendResult.Error(PhoneAuthErrorMapper.map(activity, e)))
            }

            override fun onCodeSent(verificationId: String, token: PhoneAuthProvider.ForceResendingToken) {
                finish(OtpSendResult.CodeSent(verificationId, token, channel))
            }
        }
        val options = PhoneAuthOptions.newBuilder(auth)
            .setPhoneNumber(phoneE164)
            .setTimeout(60L, TimeUnit.SECONDS)
            .setActivity(activity)
            .setCallbacks(callbacks)
        resendToken?.let { options.setForceResendingToken(it) }
        PhoneAuthProvider.verifyPhoneNumber(options.build())
    }
}
