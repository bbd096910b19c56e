/*
 * Checks whether a WhatsApp OTP request can go ahead, using the backend gateway's configuration
 * and WhatsApp health report. Every refusal returns an error with fallbackToSmsSuggested set. On success
 * the request is handed to the injected SMS provider, so this class never sends a code itself.
 */
package com.example.data.repository

import android.app.Activity
import com.example.core.BackendGatewayClient
import com.example.core.BackendGatewayResult
import com.example.core.WhatsAppHealthSnapshot
import com.example.data.model.OtpChannel
import com.google.firebase.auth.PhoneAuthProvider

/**
 * The SMS provider is kept so that, once the health checks pass, the activity, number and resend
 * token can be passed to it unchanged.
 */
class WhatsAppOtpProvider(
    private val smsFallback: FirebaseSmsOtpProvider
) : OtpAuthProvider {

    override val channel: OtpChannel = OtpChannel.WHATSAPP_TEMPLATE

    override suspend fun requestOtp(
        activity: Activity,
        phoneE164: String,
        resendToken: PhoneAuthProvider.ForceResendingToken?
    ): OtpSendResult {
        // This check runs before the health call, so an unconfigured gateway fails at once with an
        // error that permits SMS fallback.
        if (!BackendGatewayClient.isConfigured) {
            return OtpSendResult.Error(
                message = "WhatsApp OTP requires the Cloud Functions backend and an approved authentication template. Use SMS verification instead.",
                fallbackToSmsSuggested = true
            )
        }
        // The when covers Success, Failure and NotConfigured as separate results. Only the Failure
        // error puts the gateway's own message into its text.
        return when (val whatsappHealth = BackendGatewayClient.getWhatsAppHealth()) {
            is BackendGatewayResult.Success -> {
                val health: WhatsAppHealthSnapshot = whatsappHealth.data
                // All three flags must be true. For example, a backend that is configured and
                // enabled but whose template is not yet approved still gets the error.
                if (!health.configured || !health.otpProviderEnabled || !health.otpTemplateApproved) {
                    OtpSendResult.Error(
                        message = "WhatsApp authentication template is not approved yet. Please verify with SMS.",
                        fallbackToSmsSuggested = true
                    )
                } else {
                    // Once the WhatsApp health checks pass, the code itself is still sent through the SMS provider.
                    smsFallback.requestOtp(activity, phoneE164, resendToken)
                }
            }
            is BackendGatewayResult.Failure ->
                OtpSendResult.Error(
                    message = "WhatsApp OTP is currently unavailable (${whatsappHealth.message}). Please use SMS.",
                    fallbackToSmsSuggested = true
                )
            is BackendGatewayResult.NotConfigured ->
                OtpSendResult.Error(
                    message = "WhatsApp OTP backend is not configured yet. Please verify with SMS.",
                    fallbackToSmsSuggested = true
                )
        }
    }
}
