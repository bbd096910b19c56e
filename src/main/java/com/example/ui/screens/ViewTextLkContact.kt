/*
 * Fetches one contact's full record for inspection, using the current group id and the contact's
 * uid, and publishes either the record or an error through shared Compose state.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import com.example.core.TextLkGatewayClient
import com.example.core.TextLkResult

// Fetches a single contact by uid into inspectedContact; other results are shown as an error
// message instead.
private suspend fun viewTextLkContact(
    contact: com.example.core.TextLkContact,
    busy: MutableState<Boolean>,
    groupId: MutableState<String>,
    inspectedContact: MutableState<com.example.core.TextLkContact?>,
    isError: MutableState<Boolean>,
    feedbackMessage: MutableState<String?>,
) {
    busy.value = true
    val result = TextLkGatewayClient.viewContact(groupId.value, contact.uid)
    // Success leaves isError and feedbackMessage untouched, so an earlier message stays visible
    // alongside the inspected contact.
    when (result) {
        is TextLkResult.Success -> inspectedContact.value = result.data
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
