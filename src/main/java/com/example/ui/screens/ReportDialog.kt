/*
 * Reports a user, or one of their messages or stories, to trust and safety: a reason category and
 * a written reason go to v6.submitDetailedReport with the message's or story's text as evidence.
 * The repository checks the reason and scores the risk; its answer (or its refusal) comes back as
 * the status banner, so the dialog closes on submit.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.data.model.ReportCategory
import com.example.data.model.UiState
import com.example.ui.components.DlTextField
import com.example.ui.viewmodel.DlChatViewModel

/**
 * The opt-in is for FlowRow, which wraps the category chips over as many lines as they need.
 */
@OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)
@Composable
fun ReportDialog(viewModel: DlChatViewModel, targetUserId: String, chatId: String?, messageId: String?, storyId: String?, onDismiss: () -> Unit) {
    // Starts at SPAM, so a report always carries a category even if no chip is tapped.
    var category by remember { mutableStateOf(ReportCategory.SPAM) }
    var reason by remember { mutableStateOf("") }
    // These three lists are read only to fill in the target's name and the evidence text; any that
    // is not loaded is empty, so the lookups below give null.
    val users = (viewModel.discoverableUsersState.collectAsState().value as? UiState.Success)?.data.orEmpty()
    val messages = (viewModel.activeMessagesState.collectAsState().value as? UiState.Success)?.data.orEmpty()
    val stories = (viewModel.storiesState.collectAsState().value as? UiState.Success)?.data.orEmpty()
    // A message id wins over a story id, and with neither the report is about the user; for
    // example messageId null with storyId set gives STORY.
    val targetType = when {
        messageId != null -> "MESSAGE"
        storyId != null -> "STORY"
        else -> "USER"
    }
    val evidence = when {
        // Evidence is looked up in the messages of the active chat and in the loaded stories; if
        // the item is not there, evidence is null.
        messageId != null -> messages.firstOrNull { it.id == messageId }?.text
        storyId != null -> stories.firstOrNull { it.id == storyId }?.text
        else -> null
    }
    // Null when the reported user is not in the loaded directory.
    val targetName = users.firstOrNull { it.userId == targetUserId }?.displayName
    // The title and field label switch on messageId alone, so a story report uses the same wording
    // as a user report.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(if (messageId != null) R.string.msg_act_report_item else R.string.info_report_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.testTag("report_dialog")) {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // One chip per ReportCategory entry; selecting one replaces the previous
                    // choice.
                    ReportCategory.entries.forEach { entry ->
                        FilterChip(selected = category == entry, onClick = { category = entry }, label = { Text(entry.label) },
                            modifier = Modifier.testTag("report_category_${entry.name}"))
                    }
                }
                DlTextField(
                    value = reason,
                    onValueChange = { reason = it },
                    label = stringResource(if (messageId != null) R.string.msg_act_report_label else R.string.info_report_label),
                    modifier = Modifier.testTag("report_reason"),
                    singleLine = false,
                    minLines = 2
                )
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    viewModel.v6.submitDetailedReport(targetUserId, targetType, category, reason, chatId, messageId, storyId, targetName, evidence)
                    onDismiss()
                },
                modifier = Modifier.testTag("report_submit"),
                content = ComposableSingletonsChatInfoSheetKt.SubmitButtonContent
            )
        },
        dismissButton = { TextButton(onClick = onDismiss, content = ComposableSingletonsChatInfoSheetKt.CancelButtonContent) }
    )
}
