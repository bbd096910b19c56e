/*
 * The AI tools of a conversation: summarise the chat, smart replies (a tap sends one), rewrite the
 * saved draft in a tone, and for a chosen message translate, explain or summarise a voice note's
 * transcript. Everything goes through the view model's AI calls, which refuse end-to-end-encrypted
 * chats where the code says so; an encrypted message is not offered for translation at all.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AssistChip
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.data.model.ChatMessage
import com.example.data.model.ChatRoom
import com.example.data.model.UiState
import com.example.ui.components.DlCard
import com.example.ui.components.DlSecondaryButton
import com.example.ui.components.DlSectionHeader
import com.example.ui.components.DlTextField
import com.example.ui.theme.LocalDlTokens
import com.example.ui.viewmodel.DlChatViewModel

/**
 * Reads the view model's AI flows and the chat's saved draft, and keeps two pieces of local text:
 * the draft being polished and the voice transcript. Every button calls a view-model method and
 * shows whatever result flow that method later fills. The message section appears only when a
 * message is passed in.
 */
@OptIn(ExperimentalMaterial3Api::class, androidx.compose.foundation.layout.ExperimentalLayoutApi::class)
@Composable
fun ChatAiToolsSheet(viewModel: DlChatViewModel, chat: ChatRoom, message: ChatMessage?, onDismiss: () -> Unit) {
    val tokens = LocalDlTokens.current
    // Falls back to an empty list unless the messages state is Success, so summarise and smart
    // replies receive no messages while the chat is still loading.
    val messages = (viewModel.activeMessagesState.collectAsState().value as? UiState.Success)?.data.orEmpty()
    // While aiBusy is true, a progress bar is shown under the header. The buttons are still drawn.
    val busy by viewModel.aiBusy.collectAsState()
    val summary by viewModel.summaryResult.collectAsState()
    val translation by viewModel.translationResult.collectAsState()
    val explanation by viewModel.aiExplainResult.collectAsState()
    val replies by viewModel.smartReplies.collectAsState()
    // Picks the draft whose chatId matches this chat. It is an empty string when there is none or
    // the drafts state is not Success.
    val savedDraft = (viewModel.v3.chatDraftsState.collectAsState().value as? UiState.Success)?.data
        ?.firstOrNull { it.chatId == chat.id }?.draftText.orEmpty()
    // Keyed on savedDraft, so each change to the stored draft resets the field to it and drops
    // unsaved edits. This happens, for example, after a rewrite is saved back.
    var draft by remember(savedDraft) { mutableStateOf(savedDraft) }
    // Keyed on the message id, so opening the sheet for another message starts again from that
    // message's aiTranscribedText, or from empty.
    var transcript by remember(message?.id) { mutableStateOf(message?.aiTranscribedText.orEmpty()) }
    // Results of an earlier opening belong to another chat or message.
    LaunchedEffect(chat.id, message?.id) {
        // The effect runs on first composition and again whenever the chat id or message id
        // changes. It clears only the summary, translation and explanation results; smart replies
        // are left as they are.
        viewModel.clearSummary()
        viewModel.clearTranslation()
        viewModel.clearAiExplain()
    }

    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 8.dp)
                .testTag("chat_ai_tools_sheet"),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.conv_ai_panel_title), style = MaterialTheme.typography.titleLarge, color = tokens.textPrimary, modifier = Modifier.weight(1f))
                IconButton(onClick = onDismiss, modifier = Modifier.testTag("ai_close"), content = ComposableSingletonsChatInfoSheetKt.CloseIcon)
            }
            // The note is shown for an end-to-end-encrypted chat, but the AI buttons below are
            // still drawn.
            if (chat.e2eeEnabled) Text(stringResource(R.string.conv_ai_e2ee_note), color = tokens.textSecondary)
            if (busy) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())

            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                DlSecondaryButton(text = stringResource(R.string.conv_ai_summarize), modifier = Modifier.testTag("ai_summarize"),
                    onClick = { viewModel.summarizeChat(chat, messages) })
                DlSecondaryButton(text = stringResource(R.string.conv_ai_smart_replies), modifier = Modifier.testTag("ai_smart_replies"),
                    onClick = { viewModel.suggestSmartReplies(chat, messages) })
            }
            // The summary card appears only once summaryResult holds a value.
            summary?.let { ResultCard(stringResource(R.string.conv_ai_summary_title), it, "ai_summary_result") }
            if (replies.isNotEmpty()) {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    replies.forEach { reply ->
                        AssistChip(onClick = { viewModel.sendTextMessage(chat, text = reply); onDismiss() }, label = { Text(reply) })
                    }
                }
            }

            // The chat's saved draft, rewritten in the chosen tone and saved back as the draft.
            DlSectionHeader(title = stringResource(R.string.conv_ai_polish_draft))
            DlTextField(value = draft, onValueChange = { draft = it }, modifier = Modifier.testTag("ai_draft_input"), singleLine = false)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The tone word is passed to rewriteDraft exactly as written. The callback puts
                // the rewritten text in the field and saves it as the chat's draft.
                listOf("friendly", "formal", "concise", "playful").forEach { tone ->
                    AssistChip(
                        onClick = { viewModel.rewriteDraft(draft, tone) { rewritten -> draft = rewritten; viewModel.v3.saveDraft(chat.id, rewritten) } },
                        label = { Text(tone) },
                        modifier = Modifier.testTag("ai_tone_$tone")
                    )
                }
            }

            if (message != null) {
                // The header shows the sender and at most the first 80 characters of the message.
                // A 200-character message is cut after character 80.
                DlSectionHeader(title = message.senderName + ": " + message.text.take(80))
                // For an encrypted message, only a note is shown and the translate and explain
                // actions are left out.
                if (message.encrypted) {
                    Text(stringResource(R.string.msg_act_translate_e2ee_note), color = tokens.textSecondary)
                } else {
                    Text(stringResource(R.string.msg_act_translate_choose), color = tokens.textSecondary)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Each language name is passed to translateMessage as written. A chip
                        // reads as selected when the first part of the current translation result
                        // equals that name.
                        listOf("English", "Sinhala", "Tamil", "Spanish", "French").forEach { language ->
                            FilterChip(selected = translation?.first == language, onClick = { viewModel.translateMessage(message, language) },
                                label = { Text(language) }, modifier = Modifier.testTag("ai_translate_$language"))
                        }
                    }
                    DlSecondaryButton(text = stringResource(R.string.msg_act_explain_item), modifier = Modifier.testTag("ai_explain"),
                        onClick = { viewModel.explainMessage(message) })
                }
                // The translation result is a pair of language and text. The language is appended
                // to the card title after " · ".
                translation?.let { (language, text) -> ResultCard(stringResource(R.string.conv_ai_translation_title) + " · " + language, text, "ai_translation_result") }
                explanation?.let { ResultCard(stringResource(R.string.conv_ai_explain_title), it, "ai_explain_result") }
                // The voice section appears only when the type string is exactly "VOICE_NOTE".
                // Summarising sends the edited transcript, not the stored one.
                if (message.type == "VOICE_NOTE") {
                    DlSectionHeader(title = stringResource(R.string.msg_act_voice_label))
                    DlTextField(value = transcript, onValueChange = { transcript = it }, label = stringResource(R.string.msg_act_voice_transcript),
                        modifier = Modifier.testTag("ai_voice_transcript"), singleLine = false)
                    DlSecondaryButton(text = stringResource(R.string.msg_act_summarize_voice), modifier = Modifier.testTag("ai_voice_summarize"),
                        onClick = { viewModel.summarizeVoiceMessageTranscript(chat.id, message.id, transcript) })
                }
            }
        }
    }
}

/**
 * Draws one AI result as a card: a small title above the text. The tag lets each result kind be
 * found on its own.
 */
@Composable
private fun ResultCard(title: String, text: String, tag: String) {
    DlCard(modifier = Modifier.fillMaxWidth().testTag(tag)) {
        Text(title, style = MaterialTheme.typography.labelLarge, color = LocalDlTokens.current.textSecondary)
        Text(text, color = LocalDlTokens.current.textPrimary)
    }
}
