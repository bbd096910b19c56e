/*
 * The Text.lk SMS panel opened from the contacts screen: loads one page of a Text.lk contact group,
 * pages through it, views, adds, edits and deletes a contact, and sends an SMS (sender id, HTTP or
 * v3 endpoint). Every call goes through TextLkGatewayClient; outcomes are shown as one feedback line.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.R
import com.example.core.TextLkContact
import com.example.core.TextLkGatewayClient
import com.example.core.TextLkResult
import com.example.ui.components.DlCard
import com.example.ui.components.DlPrimaryButton
import com.example.ui.components.DlSecondaryButton
import com.example.ui.components.DlTextField
import com.example.ui.components.DlTopBar
import com.example.ui.theme.DlCrimson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun TextLkContactsDialog(initialFirstName: String, initialLastName: String, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val feedbackMessage = remember { mutableStateOf<String?>(null) }
    val isError = remember { mutableStateOf(false) }
    val groupId = remember { mutableStateOf(TextLkGatewayClient.defaultGroupId()) }
    val contacts = remember { mutableStateOf<List<TextLkContact>>(emptyList()) }
    val loaded = remember { mutableStateOf(false) }
    val currentPage = remember { mutableIntStateOf(1) }
    val lastPage = remember { mutableIntStateOf(1) }
    val totalContacts = remember { mutableIntStateOf(0) }
    val editingUid = remember { mutableStateOf<String?>(null) }
    val phoneInput = remember { mutableStateOf("") }
    val firstNameInput = remember { mutableStateOf(initialFirstName) }
    val lastNameInput = remember { mutableStateOf(initialLastName) }
    val inspectedContact = remember { mutableStateOf<TextLkContact?>(null) }
    val smsRecipientInput = remember { mutableStateOf("") }
    val smsMessageInput = remember { mutableStateOf("") }
    val senderIdInput = remember { mutableStateOf(TextLkGatewayClient.defaultSenderId()) }
    val useHttpEndpoint = remember { mutableStateOf(false) }

    fun load(page: Int) {
        loaded.value = true
        feedbackMessage.value = null
        isError.value = false
        loadPage(scope, busy, feedbackMessage, groupId, contacts, currentPage, lastPage, totalContacts, isError, page)
    }

    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(modifier = Modifier.fillMaxWidth().padding(12.dp), shape = MaterialTheme.shapes.large) {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()).padding(bottom = 12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                DlTopBar(title = stringResource(R.string.textlk_title), subtitle = stringResource(R.string.textlk_subtitle), actions = {
                    TextButton(onClick = onDismiss, content = ComposableSingletonsTextLkContactsPanelKt.CloseButtonContent)
                })
                Column(modifier = Modifier.padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    if (!TextLkGatewayClient.isConfigured()) {
                        Text(stringResource(R.string.textlk_not_configured), color = DlCrimson)
                    }
                    feedbackMessage.value?.let {
                        Text(it, color = if (isError.value) DlCrimson else MaterialTheme.colorScheme.primary)
                    }
                    DlCard {
                        DlTextField(value = groupId.value, onValueChange = { groupId.value = it }, label = stringResource(R.string.textlk_group_id_label), modifier = Modifier.testTag("textlk_group_id"))
                        DlPrimaryButton(text = stringResource(R.string.textlk_load_group_cta), onClick = { load(1) }, isLoading = busy.value, modifier = Modifier.testTag("textlk_load"))
                        if (loaded.value && contacts.value.isEmpty() && !busy.value && !isError.value) {
                            Text(stringResource(R.string.textlk_empty_group))
                        }
                        contacts.value.forEach { contact ->
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Column(modifier = Modifier.weight(1f)) {
                                    Text(contact.fullName, style = MaterialTheme.typography.titleSmall)
                                    Text(contact.phone, style = MaterialTheme.typography.bodySmall)
                                }
                                IconButton(onClick = {
                                    scope.launch { viewTextLkContact(contact, busy, groupId, inspectedContact, isError, feedbackMessage) }
                                }, modifier = Modifier.testTag("textlk_view_${contact.uid}"), content = ComposableSingletonsTextLkContactsPanelKt.ViewContactIcon)
                                IconButton(onClick = {
                                    editingUid.value = contact.uid
                                    phoneInput.value = contact.phone
                                    firstNameInput.value = contact.firstName
                                    lastNameInput.value = contact.lastName
                                }, modifier = Modifier.testTag("textlk_edit_${contact.uid}"), content = ComposableSingletonsTextLkContactsPanelKt.EditContactIcon)
                                IconButton(onClick = { smsRecipientInput.value = contact.phone }, modifier = Modifier.testTag("textlk_sms_${contact.uid}"),
                                    content = ComposableSingletonsTextLkContactsPanelKt.SendSmsIcon)
                                IconButton(onClick = {
                                    scope.launch {
                                        deleteTextLkContact(contact, busy, groupId, isError, feedbackMessage, currentPage, scope, contacts, lastPage, totalContacts)
                                    }
                                }, modifier = Modifier.testTag("textlk_delete_${contact.uid}"), content = ComposableSingletonsTextLkContactsPanelKt.DeleteIcon)
                            }
                        }
                        if (loaded.value && lastPage.intValue > 1) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                TextButton(onClick = { load(currentPage.intValue - 1) }, enabled = currentPage.intValue > 1 && !busy.value,
                                    content = ComposableSingletonsTextLkContactsPanelKt.PreviousButtonContent)
                                Text(stringResource(R.string.textlk_page_indicator, currentPage.intValue, lastPage.intValue))
                                TextButton(onClick = { load(currentPage.intValue + 1) }, enabled = currentPage.intValue < lastPage.intValue && !busy.value,
                                    content = ComposableSingletonsTextLkContactsPanelKt.NextButtonContent)
                            }
                        }
                    }
                    DlCard {
                        Text(stringResource(if (editingUid.value == null) R.string.textlk_add_contact_cta else R.string.textlk_edit_contact_cta), style = MaterialTheme.typography.titleSmall)
                        DlTextField(value = phoneInput.value, onValueChange = { phoneInput.value = it }, label = stringResource(R.string.textlk_phone_label), modifier = Modifier.testTag("textlk_phone"))
                        DlTextField(value = firstNameInput.value, onValueChange = { firstNameInput.value = it }, label = stringResource(R.string.textlk_first_name_label), modifier = Modifier.testTag("textlk_first_name"))
                        DlTextField(value = lastNameInput.value, onValueChange = { lastNameInput.value = it }, label = stringResource(R.string.textlk_last_name_label), modifier = Modifier.testTag("textlk_last_name"))
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            DlPrimaryButton(text = stringResource(R.string.common_save), enabled = !busy.value, modifier = Modifier.testTag("textlk_save"), onClick = {
                                scope.launch {
                                    saveTextLkContact(busy, feedbackMessage, editingUid, groupId, phoneInput, firstNameInput, lastNameInput, isError,
                                        currentPage, scope, contacts, lastPage, totalContacts)
                                }
                            })
                            if (editingUid.value != null) {
                                TextButton(onClick = {
                                    editingUid.value = null
                                    phoneInput.value = ""
                                    firstNameInput.value = ""
                                    lastNameInput.value = ""
                                }, content = ComposableSingletonsTextLkContactsPanelKt.CancelButtonContent)
                            }
                        }
                    }
                    DlCard {
                        Text(stringResource(R.string.textlk_send_sms_cta), style = MaterialTheme.typography.titleSmall)
                        DlTextField(value = smsRecipientInput.value, onValueChange = { smsRecipientInput.value = it }, label = stringResource(R.string.textlk_phone_label), modifier = Modifier.testTag("textlk_sms_recipient"))
                        DlTextField(value = smsMessageInput.value, onValueChange = { smsMessageInput.value = it }, label = stringResource(R.string.textlk_sms_message_label), singleLine = false, modifier = Modifier.testTag("textlk_sms_message"))
                        DlTextField(value = senderIdInput.value, onValueChange = { senderIdInput.value = it }, label = stringResource(R.string.textlk_sender_id_label), modifier = Modifier.testTag("textlk_sender_id"))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(stringResource(R.string.textlk_use_http_endpoint), modifier = Modifier.weight(1f))
                            Switch(checked = useHttpEndpoint.value, onCheckedChange = { useHttpEndpoint.value = it }, modifier = Modifier.testTag("textlk_use_http"))
                        }
                        DlSecondaryButton(text = stringResource(R.string.textlk_send_sms_cta), enabled = !busy.value, modifier = Modifier.testTag("textlk_sms_send"), onClick = {
                            scope.launch { sendTextLkSms(busy, feedbackMessage, smsRecipientInput, smsMessageInput, senderIdInput, useHttpEndpoint, isError) }
                        })
                    }
                }
            }
        }
    }

    inspectedContact.value?.let { contact ->
        AlertDialog(
            onDismissRequest = { inspectedContact.value = null },
            confirmButton = { TextButton(onClick = { inspectedContact.value = null }, modifier = Modifier.testTag("textlk_inspect_close"), content = ComposableSingletonsTextLkContactsPanelKt.SecondCloseButtonContent) },
            title = { Text(contact.fullName) },
            text = {
                Column {
                    Text(contact.uid)
                    Text("${stringResource(R.string.textlk_phone_label)}: ${contact.phone}")
                    contact.extraFields.forEach { (key, value) -> Text("$key: $value") }
                }
            }
        )
    }
}

// Loads one page of the group into the list state; the page numbers come from the reply.
private fun loadPage(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    feedbackMessage: MutableState<String?>,
    groupId: MutableState<String>,
    contacts: MutableState<List<TextLkContact>>,
    currentPage: MutableIntState,
    lastPage: MutableIntState,
    totalContacts: MutableIntState,
    isError: MutableState<Boolean>,
    page: Int,
) {
    scope.launch {
        busy.value = true
        when (val result = TextLkGatewayClient.listGroupContacts(groupId.value, page)) {
            is TextLkResult.Success -> {
                contacts.value = result.data.contacts
                currentPage.intValue = result.data.currentPage
                lastPage.intValue = result.data.lastPage
                totalContacts.intValue = result.data.total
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
}

/*
 * Runs the save action of a contact form held in Compose state: it reads the group id and the
 * three text inputs, asks the gateway to create or update, and writes the outcome back into the
 * same holders the screen observes. Every TextLkResult case sets the isError flag and a feedback
 * message. Only success clears the form and reloads the list through loadPage.
 */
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

/*
 * Handles the delete action for one contact: it calls the gateway with the current group id and
 * the contact's uid, reports the outcome through feedbackMessage and isError, and on success
 * refreshes the list through loadPage.
 */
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

/*
 * Fetches one contact's full record for inspection, using the current group id and the contact's
 * uid, and publishes either the record or an error through shared Compose state.
 */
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

/*
 * Sends one SMS through TextLkGatewayClient using the current form values, then writes the outcome
 * back into shared Compose state: busy brackets the call, and isError with feedbackMessage reports
 * success or the failure reason.
 */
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
