/*
 * Runs the save action of a contact form held in Compose state: it reads the group id and the
 * three text inputs, asks the gateway to create or update, and writes the outcome back into the
 * same holders the screen observes. Every TextLkResult case sets the isError flag and a feedback
 * message. Only success clears the form and reloads the list through loadPage.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.example.core.TextLkContact
import com.example.core.TextLkGatewayClient
import com.example.core.TextLkResult
import kotlinx.coroutines.CoroutineScope

// Creates or updates a contact depending on whether editingUid is set; on success clears the
// editing state and inputs and reloads the current page.
private suspend fun saveTextLkContact(
    busy: MutableState<Boolean>,
    feedbackMessage: MutableState<String?>,
    editingUid: MutableState<String?>,
    groupId: MutableState<String>,
    phoneInput: MutableState<String>,
    firstNameInput: MutableState<String>,
    lastNameInput: MutableState<String>,
    isError: MutableState<Boolean>,
    currentPage: MutableIntState,
    scope: CoroutineScope,
    contacts: MutableState<List<TextLkContact>>,
    lastPage: MutableIntState,
    totalContacts: MutableIntState,
) {
    busy.value = true
    // Drops any earlier message so it is not left on screen while the request runs.
    feedbackMessage.value = null
    // The uid is read once before the call, so the create-or-update choice and the success message
    // agree even though editingUid is cleared on success.
    val editing = editingUid.value
    val result =
        if (editing == null) {
            TextLkGatewayClient.createContact(groupId.value, phoneInput.value, firstNameInput.value, lastNameInput.value)
        } else {
            TextLkGatewayClient.updateContact(groupId.value, editing, phoneInput.value, firstNameInput.value, lastNameInput.value)
        }
    when (result) {
        is TextLkResult.Success -> {
            isError.value = false
            feedbackMessage.value =
                if (editing == null) "Created contact ${result.data.fullName} (${result.data.uid})."
                else "Updated contact ${result.data.fullName}."
            editingUid.value = null
            phoneInput.value = ""
            firstNameInput.value = ""
            lastNameInput.value = ""
            // Passes currentPage.intValue so the reload targets the page already shown.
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
    busy.value = false
}
