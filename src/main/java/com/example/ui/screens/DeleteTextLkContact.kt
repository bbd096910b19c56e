/*
 * Handles the delete action for one contact: it calls the gateway with the current group id and
 * the contact's uid, reports the outcome through feedbackMessage and isError, and on success
 * refreshes the list through loadPage.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.example.core.TextLkGatewayClient
import com.example.core.TextLkResult
import kotlinx.coroutines.CoroutineScope

// Deletes the contact by uid via the gateway, then reloads the current page so the list
// reflects the removal.
private suspend fun deleteTextLkContact(
    contact: com.example.core.TextLkContact,
    busy: MutableState<Boolean>,
    groupId: MutableState<String>,
    isError: MutableState<Boolean>,
    feedbackMessage: MutableState<String?>,
    currentPage: MutableIntState,
    scope: CoroutineScope,
    contacts: MutableState<List<com.example.core.TextLkContact>>,
    lastPage: MutableIntState,
    totalContacts: MutableIntState,
) {
    busy.value = true
    val result = TextLkGatewayClient.deleteContact(groupId.value, contact.uid)
    when (result) {
        is TextLkResult.Success -> {
            isError.value = false
            // On success the gateway's payload is itself the text shown to the user, so no message
            // is built here.
            feedbackMessage.value = result.data
            loadPage(scope, busy, feedbackMessage, groupId, contacts, currentPage, lastPage, totalContacts, isError, currentPage.intValue)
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
    // Every result branch reaches this line; on success it runs after loadPage has been called.
    busy.value = false
}
