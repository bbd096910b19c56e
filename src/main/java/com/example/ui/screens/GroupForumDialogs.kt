/*
 * Four Compose dialogs for group-chat features: picking or creating a topic, scheduling events
 * with RSVP, writing a quiz, and viewing a message's edit history. Each dialog keeps only its own
 * form state, held in `remember`, and reports every user action through callbacks. The caller owns
 * the topic, event and message data, so a created topic, event or changed RSVP appears only once
 * the caller passes an updated list back in. The topic and event forms clear their fields after a
 * create callback and stay open, while picking a topic and creating a quiz also call `onDismiss`.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Event
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Quiz
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.data.model.ChatMessage
import com.example.data.model.ChatRoom
import com.example.data.model.ChatTopic
import com.example.data.model.GroupEvent
import com.example.ui.components.DlHairlineDivider
import com.example.ui.components.DlStatusPill
import com.example.ui.components.DlTextField
import com.example.ui.theme.LocalDlTokens
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Lists the chat's topics and lets the user filter by one or create a new one. A null
 * `selectedTopic` means "all topics". Picking any entry, including "all", reports the choice
 * through `onSelectTopic` and then closes the dialog with `onDismiss`.
 */
@Composable
fun GroupTopicsDialog(
    chat: ChatRoom,
    topics: List<ChatTopic>,
    selectedTopic: String?,
    onSelectTopic: (String?) -> Unit,
    onCreateTopic: (String, String) -> Unit,
    onDismiss: () -> Unit
) {
    val tokens = LocalDlTokens.current
    // Form state lives only while the dialog is in composition, so reopening it starts again with
    // an empty title and the default emoji.
    var topicText by remember { mutableStateOf("") }
    // The default must equal one of the chip values below so that a chip shows as selected from
    // the start.
    var emoji by remember { mutableStateOf("💬") }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.common_close)) } },
        title = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A null content description marks the icon as decorative, so accessibility
                // services skip it and read only the title text.
                Icon(Icons.Filled.Forum, null, tint = MaterialTheme.colorScheme.primary)
                Spacer(Modifier.width(8.dp))
                Text(
                    stringResource(R.string.topics_dialog_title, chat.title),
                    color = tokens.textPrimary
                )
            }
        },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // The emoji choice is a fixed set of five values; a chip is selected when its
                    // string equals the current `emoji`.
                    listOf("💬", "🚀", "🛡️", "🎮", "📢").forEach { item ->
                        FilterChip(
                            selected = emoji == item,
                            onClick = { emoji = item },
                            label = { Text(item) }
                        )
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // `weight(1f)` gives the field all the row width left after the spacer and the
                    // Create button.
                    OutlinedTextField(
                        value = topicText,
                        onValueChange = { topicText = it },
                        modifier = Modifier.weight(1f),
                        label = { Text(stringResource(R.string.topics_new_label)) },
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp)
                    )
                    Spacer(Modifier.width(6.dp))
                    // The button is enabled only for non-blank text, so the trimmed title passed
                    // on is never empty. Clearing the field afterwards disables the button again
                    // and blocks a second identical create, but the chosen emoji stays.
                    Button(
                        onClick = {
                            onCreateTopic(topicText.trim(), emoji)
                            topicText = ""
                        },
                        enabled = topicText.isNotBlank(),
                        shape = RoundedCornerShape(12.dp)
                    ) { Text(stringResource(R.string.common_add)) }
                }
                // Selected exactly when no topic filter is active; passing null to `onSelectTopic`
                // clears the filter.
                FilterChip(
                    selected = selectedTopic == null,
                    onClick = {
                        onSelectTopic(null)
                        onDismiss()
                    },
                    label = { Text(stringResource(R.string.topics_all_stream)) }
                )
                // A fixed 180dp height keeps the dialog from growing with the topic count; any
                // further topics scroll inside that space.
                LazyColumn(
                    modifier = Modifier.height(180.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // Keying by `id` keeps each row's identity when the list changes. LazyColumn
                    // requires keys to be unique, so two topics with the same id would throw.
                    items(topics, key = { it.id }) { topic ->
                        val selected = selectedTopic == topic.id
                        // The highlight is decided by comparing `selectedTopic` with `topic.id`,
                        // so the row stays highlighted only if the caller passes the new selection
                        // back in.
                        Surface(
                            onClick = {
                                onSelectTopic(topic.id)
                                onDismiss()
                            },
                            shape = RoundedCornerShape(12.dp),
                            color = if (selected) {
                                // The selected row gets an 18% tint of the primary colour; the
                                // others use the plain input fill.
                                MaterialTheme.colorScheme.primary.copy(alpha = 0.18f)
                            } else {
                                tokens.surfaceSubtle
                            }
                        ) {
                            Row(
                                modifier = Modifier.padding(
                                    horizontal = 12.dp,
                                    vertical = 10.dp
                                ),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text("${topic.iconEmoji} ${topic.title}", color = tokens.textPrimary)
                            }
                        }
                    }
                }
            }
        },
        containerColor = tokens.surfaceElevated
    )
}

/**
 * Shows the chat's events with RSVP counts and a small form for creating an event. The current
 * user's RSVP state comes only from whether `myUid` is in each event's `rsvpUserIds`.
 */
@Composable
fun GroupEventsDialog(
    myUid: String,
    chat: ChatRoom,
    events: List<GroupEvent>,
    onCreateEvent: (String, String, Long) -> Unit,
    onToggleRsvp: (String) -> Unit,
    onDismiss: () -> Unit
) {
    val tokens = LocalDlTokens.current
    var title by remember { mutableStateOf("") }
    var details by remember { mutableStateOf("") }
    // Duration in hours, sent as the third argument of `onCreateEvent`; the default of 24 matches
    // the "+24h" chip.
    var duration by remember { mutableLongStateOf(24L) }
    // The formatter is built once per composition with the device's default locale and time zone.
    // The pattern gives an abbreviated month, the day, and a 24-hour time.
    val format = remember { SimpleDateFormat("MMM d · HH:mm", Locale.getDefault()) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.common_close)) } },
        title = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.Event, null, tint = MaterialTheme.colorScheme.primary)
                Spacer(Modifier.width(8.dp))
                Text(
                    stringResource(R.string.events_dialog_title, chat.title),
                    color = tokens.textPrimary
                )
            }
        },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start
            ) {
                DlTextField(
                    value = title,
                    onValueChange = { title = it },
                    label = stringResource(R.string.events_title_label)
                )
                DlTextField(
                    value = details,
                    onValueChange = { details = it },
                    label = stringResource(R.string.events_details_label),
                    singleLine = false,
                    minLines = 2
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Each pair joins the hour value sent to the caller with its chip label. For
                    // example, tapping "+3d" sets `duration` to 72.
                    listOf(2L to "+2h", 24L to "+24h", 72L to "+3d").forEach { (hours, label) ->
                        FilterChip(
                            selected = duration == hours,
                            onClick = { duration = hours },
                            label = { Text(label) }
                        )
                    }
                    // Only a non-blank title is required. Details may be sent as an empty string,
                    // never null, and the selected duration stays after the fields are cleared.
                    Button(
                        onClick = {
                            onCreateEvent(title.trim(), details.trim(), duration)
                            title = ""
                            details = ""
                        },
                        enabled = title.isNotBlank(),
                        shape = RoundedCornerShape(12.dp)
                    ) { Text(stringResource(R.string.events_schedule_cta)) }
                }
                LazyColumn(
                    modifier = Modifier.height(190.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // Events are keyed by `id`, which must be unique. `rsvp` decides which label
                    // the toggle button shows.
                    items(events, key = { it.id }) { event ->
                        val rsvp = event.rsvpUids.contains(myUid)
                        Surface(
                            shape = RoundedCornerShape(12.dp),
                            color = tokens.surfaceSubtle
                        ) {
                            Column(
                                modifier = Modifier.padding(10.dp),
                                verticalArrangement = Arrangement.spacedBy(4.dp),
                                horizontalAlignment = Alignment.Start
                            ) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text(event.title, color = tokens.textPrimary)
                                    Spacer(Modifier.weight(1f))
                                    // `startsAt` is read as epoch milliseconds by
                                    // `java.util.Date(Long)` and shown with the remembered
                                    // formatter.
                                    DlStatusPill(
                                        text = format.format(java.util.Date(event.startsAtEpochMs)),
                                        color = MaterialTheme.colorScheme.primary
                                    )
                                }
                                // A null or blank description hides the line entirely instead of
                                // showing an empty text.
                                event.description?.takeIf { it.isNotBlank() }?.let {
                                    Text(
                                        it,
                                        color = tokens.textSecondary,
                                        style = MaterialTheme.typography.bodySmall
                                    )
                                }
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    // The count is the size of `rsvpUserIds`; for example, three
                                    // ids give the string resource the argument 3.
                                    Text(
                                        stringResource(
                                            R.string.events_going_count,
                                            event.rsvpUids.size
                                        ),
                                        color = tokens.textSecondary,
                                        style = MaterialTheme.typography.labelSmall
                                    )
                                    Spacer(Modifier.weight(1f))
                                    // Only the event id is passed, so the caller decides whether
                                    // to add or remove the user. The label flips once the updated
                                    // `events` list arrives.
                                    TextButton(onClick = { onToggleRsvp(event.id) }) {
                                        Text(
                                            if (rsvp) {
                                                stringResource(R.string.events_going_btn)
                                            } else {
                                                stringResource(R.string.events_rsvp_btn)
                                            }
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        },
        containerColor = tokens.surfaceElevated
    )
}

/**
 * Collects a question, exactly three option slots, the index of the correct answer and an optional
 * explanation. It calls `onCreateQuiz` only when the input is valid, and then closes.
 */
@Composable
fun CreateQuizDialog(
    onDismiss: () -> Unit,
    onCreateQuiz: (String, List<String>, Int, String) -> Unit
) {
    val tokens = LocalDlTokens.current
    var question by remember { mutableStateOf("") }
    // Three empty slots backed by a snapshot list, so writing one slot recomposes only what reads
    // it; no code here adds or removes slots.
    val options = remember { mutableStateListOf("", "", "") }
    // The index refers to the raw three slots, not to the filtered list built on confirm.
    var correctIndex by remember { mutableIntStateOf(0) }
    var explanation by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    val cleanOptions = options.map { it.trim() }.filter { it.isNotEmpty() }
                    if (question.isNotBlank() && cleanOptions.size >= 2) {
                        // This runs only when the question is non-blank and at least two options
                        // are non-empty after trimming; otherwise the click does nothing. The size
                        // check keeps `lastIndex` at 1 or more, so `coerceIn` always gets a valid
                        // range. For example, with ["A", "B", ""] and index 2, the filtered list
                        // is ["A", "B"] and the index is clamped to 1.
                        onCreateQuiz(
                            question.trim(),
                            cleanOptions,
                            options.take(correctIndex).count { it.trim().isNotEmpty() }
                                .coerceIn(0, cleanOptions.lastIndex),
                            explanation.trim()
                        )
                        // Closes only after a successful create, so an invalid form stays open for
                        // editing.
                        onDismiss()
                    }
                }
            ) { Text(stringResource(R.string.quiz_post_cta)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.common_cancel)) } },
        title = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.Quiz, null, tint = MaterialTheme.colorScheme.primary)
                Spacer(Modifier.width(8.dp))
                Text(stringResource(R.string.quiz_dialog_title), color = tokens.textPrimary)
            }
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start) {
                DlTextField(
                    question,
                    { question = it },
                    stringResource(R.string.quiz_question_label),
                    singleLine = false,
                    minLines = 2
                )
                // One row per slot; the same `index` drives both the radio selection and the
                // write-back into `options`.
                options.forEachIndexed { index, value ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        androidx.compose.material3.RadioButton(
                            selected = correctIndex == index,
                            onClick = { correctIndex = index })
                        // Each edit writes straight into the state list. The label adds the
                        // "correct" suffix to whichever slot the radio marks, numbered from 1.
                        OutlinedTextField(
                            value,
                            { options[index] = it },
                            Modifier.weight(1f),
                            label = {
                                val correctSuffix = if (correctIndex == index)
                                    stringResource(R.string.quiz_option_correct_suffix) else ""
                                Text(stringResource(R.string.quiz_option_label, index + 1) + correctSuffix)
                            },
                            singleLine = true,
                            shape = RoundedCornerShape(12.dp)
                        )
                    }
                }
                // The explanation is optional; it is trimmed on confirm and may be sent as an
                // empty string.
                DlTextField(explanation, { explanation = it }, stringResource(R.string.quiz_explanation_label))
            }
        },
        containerColor = tokens.surfaceElevated
    )
}

/**
 * Диалог истории правок сообщения. Показывает текущий текст и список
 * предыдущих версий (editHistory).
 */
@Composable
fun EditHistoryDialog(message: ChatMessage, onDismiss: () -> Unit) {
    val tokens = LocalDlTokens.current
    // The entries are shown in the order `editHistory` stores them, with no sorting applied.
    val history = message.editHistory
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.common_close)) }
        },
        title = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.History, null, tint = MaterialTheme.colorScheme.primary)
                Spacer(Modifier.width(8.dp))
                Text(stringResource(R.string.edit_history_title), color = tokens.textPrimary)
            }
        },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        stringResource(R.string.edit_history_current),
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.labelMedium
                    )
                    DlStatusPill(
                        text = stringResource(R.string.edit_history_latest),
                        color = MaterialTheme.colorScheme.primary
                    )
                }
                // The current text always appears above the divider, whether or not any history
                // exists.
                Text(
                    message.text,
                    color = tokens.textPrimary,
                    style = MaterialTheme.typography.bodyMedium
                )
                DlHairlineDivider()
                // An empty history shows a single "none" message instead of the "previous" header.
                if (history.isNotEmpty()) {
                    Text(
                        stringResource(R.string.edit_history_previous),
                        color = tokens.textSecondary,
                        style = MaterialTheme.typography.labelMedium
                    )
                    // Entries are numbered from 1 by their position; for example, two stored
                    // versions show as "1. …" and "2. …".
                    history.forEachIndexed { index, value ->
                        Text(
                            text = "${index + 1}. $value",
                            color = tokens.textSecondary,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                } else {
                    Text(
                        stringResource(R.string.edit_history_none),
                        color = tokens.textSecondary,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        },
        containerColor = tokens.surfaceElevated
    )
}
