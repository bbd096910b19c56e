/*
 * Sends one SMS through TextLkGatewayClient using the current form values, then writes the outcome
 * back into shared Compose state: busy brackets the call, and isError with feedbackMessage reports
 * success or the failure reason.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

import com.example.core.TextLkGatewayClient
import com.example.core.TextLkResult

internal suspend fun sendTextLkSms(
    busy: MutableState<Boolean>,
    feedbackMessage: MutableState<String?>,
    smsRecipientInput: MutableState<String>,
    smsMessageInput: MutableState<String>,
    senderIdInput: MutableState<String>,
    useHttpEndpoint: MutableState<Boolean>,
    isError: MutableState<Boolean>,
) {
    busy.value = true
    // Clears any earlier message so that old feedback is not shown while the send is pending.
    feedbackMessage.value = null
    when (
        val result = TextLkGatewayClient.sendSms(
            smsRecipientInput.value,
            smsMessageInput.value,
            senderIdInput.value,
            useHttpEndpoint.value,
        )
    ) {
        is TextLkResult.Success -> {
            isError.value = false
            feedbackMessage.value = "SMS sent to ${result.data.recipient} (${result.data.endpointMode})."
            // Only the message body is cleared on success, so the recipient and sender ID stay
            // filled for a follow-up send.
            smsMessageInput.value = ""
        }

        is TextLkResult.NotConfigured -> {
            isError.value = true
            feedbackMessage.value = result.reason
        }

        is TextLkResult.Failure -> {
            isError.value = true
            feedbackMessage.value = result.message
        }
    }
    busy.value = false
}
