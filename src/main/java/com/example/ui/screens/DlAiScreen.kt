/*
 * Renders a chat screen for an assistant: a top bar, an optional loading bar, a privacy status
 * strip, a row of quick-prompt chips, a scrolling message list and an input row with a send
 * button. The caller owns the message list and the loading flag. The screen only reports questions
 * back through onAsk, whether they come from a chip or from typed text, and never appends messages
 * itself. Local state holds the draft text and the id of the last copied message. A keyed effect
 * scrolls to the newest message whenever the count or the last message's text length changes, so
 * streaming replies stay in view.
 */
package com.example.ui.screens

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.R
import com.example.data.model.AiAssistantMessage
import com.example.ui.components.DlHairlineDivider
import com.example.ui.components.DlStatusPill
import com.example.ui.components.DlTopBar
import com.example.ui.theme.DlSpacing
import com.example.ui.theme.LocalDlTokens

/**
 * Holds no state apart from the draft text and the copy marker. isEnabled gates the input field,
 * the chips and the send button, while isLoading disables chips and sending but still allows
 * typing. onBack and onSettings are optional, and a null callback hides its button rather than
 * showing one that does nothing.
 */
@Composable
fun DlAiScreen(
    messages: List<AiAssistantMessage>,
    isLoading: Boolean,
    isEnabled: Boolean = true,
    onAsk: (String) -> Unit,
    onBack: (() -> Unit)? = null,
    onSettings: (() -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    // Design tokens supply the surface, text and status colors used throughout; they are read from
    // a composition local, so a provider must exist above this screen.
    val tokens = LocalDlTokens.current
    // Captured during composition so the copy button's click lambda can write to the clipboard,
    // since a composition local cannot be read inside a click handler.
    val clipboard = LocalClipboardManager.current
    // Uses remember rather than rememberSaveable, so the draft survives recomposition but not a
    // configuration change; it is cleared only after a send goes through.
    var userInputText by remember { mutableStateOf("") }
    // Holds at most one id, so only one message shows the copied mark at a time; copying another
    // message replaces the id.
    var copiedMessageId by remember { mutableStateOf<String?>(null) }

    // Auto-scroll list to bottom when messages change
    val listState = rememberLazyListState()
    // Keys on both the size and the last text length so the effect restarts while a reply streams
    // into the same item. For example, growing from 120 to 135 characters relaunches it even
    // though the size is unchanged. A key change cancels the running scroll and starts a new one.
    LaunchedEffect(messages.size, messages.lastOrNull()?.text?.length) {
        if (messages.isNotEmpty()) {
            // The last index is size minus one, so five messages scroll to item 4; the emptiness
            // check avoids asking for index -1.
            listState.animateScrollToItem(messages.size - 1)
        }
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .testTag("ai_assistant_screen"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {

        // Each pair is a short chip label and the full prompt sent on tap; the strings are
        // resolved during composition so they follow the current locale.
        val quickPrompts = listOf(
            stringResource(R.string.ai_prompt_chip_1_label) to stringResource(R.string.ai_prompt_chip_1_full),
            stringResource(R.string.ai_prompt_chip_2_label) to stringResource(R.string.ai_prompt_chip_2_full),
            stringResource(R.string.ai_prompt_chip_3_label) to stringResource(R.string.ai_prompt_chip_3_full),
            stringResource(R.string.ai_prompt_chip_4_label) to stringResource(R.string.ai_prompt_chip_4_full)
        )
        DlTopBar(
            title = stringResource(R.string.ai_title),
            subtitle = stringResource(R.string.ai_subtitle),
            leadingIcon = {
                Icon(Icons.Filled.Info, contentDescription = null)
            },
            actions = {
                if (onBack != null) {
                    // The back action appears whenever a back callback is supplied, whatever the
                    // number of messages.
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                }
                if (onSettings != null) {
                    // The test tag lets UI tests find the settings action.
                    IconButton(
                        onClick = onSettings,
                        modifier = Modifier.testTag("tab_settings")
                    ) {
                        Icon(Icons.Filled.Settings, contentDescription = null)
                    }
                }
            }
        )
        // The progress bar is added and removed rather than hidden, so the content below moves
        // down by its height while loading.
        if (isLoading) {
            LinearProgressIndicator(
                modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.primary,
                trackColor = tokens.surfaceElevated
            )
        }
        Surface(
            modifier = Modifier.fillMaxWidth(),
            color = tokens.surfaceSubtle
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = DlSpacing.base, vertical = DlSpacing.sm),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The lock icon always uses the online color, while the text and pill beside it
                // switch with isEnabled.
                Icon(Icons.Filled.Lock, null, Modifier.size(15.dp), tint = tokens.statusOnline)
                // weight(1f) lets the message take the free width and wrap, which keeps the pill
                // at the end of the row.
                Text(
                    stringResource(if (isEnabled) R.string.ai_privacy_ready else R.string.ai_privacy_paused),
                    style = MaterialTheme.typography.bodySmall,
                    color = tokens.textSecondary,
                    modifier = Modifier.weight(1f)
                )
                DlStatusPill(
                    text = stringResource(if (isEnabled) R.string.ai_pill_ready else R.string.ai_pill_paused),
                    color = if (isEnabled) tokens.statusOnline else tokens.statusAway
                )
            }
        }
        DlHairlineDivider()

        // Scrolls sideways so all four chips stay reachable on narrow screens instead of being
        // squeezed.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = DlSpacing.base, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Chips are never shown as selected. A tap sends the full prompt at once without
            // touching the draft text. Chips are disabled while loading, so a second question
            // cannot start in the middle of a reply.
            quickPrompts.forEach { (label, full) ->
                FilterChip(
                    selected = false,
                    onClick = { onAsk(full) },
                    label = { Text(label) },
                    enabled = isEnabled && !isLoading,
                    leadingIcon = {
                        Icon(Icons.Filled.Star, contentDescription = null)
                    }
                )
            }
        }

        // weight(1f) gives the list all the height left between the chips and the input row, which
        // keeps the input row pinned at the bottom.
        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            contentPadding = PaddingValues(DlSpacing.base, DlSpacing.sm),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            state = listState
        ) {
            // Keying by id keeps each item's remembered timestamp text tied to its message when
            // items are inserted or reordered; ids must be unique or LazyColumn throws.
            items(
                items = messages,
                key = { it.id }
            ) { msg ->
                val index = messages.indexOf(msg)
                // The role decides the alignment, the bubble color, the border and whether the
                // copy row appears.
                val isUser = msg.fromUser

                // Check for "Huge gap" in logs (e.g., more than 1 hour since previous message)
                val showHugeGap = if (index <= 0) false else {
                    // Compares with the previous message in list order. 60 * 60 * 1000 is
                    // 3,600,000 ms, so messages at 10:00:00 and 11:00:00 show the separator, while
                    // 10:00:00 and 10:59:59 do not. The first message never gets one.
                    val prev = messages[index - 1]
                    // Threshold: 60 minutes
                    (msg.timestamp - prev.timestamp) >= (60 * 60 * 1000L)
                }

                val roleLabel = if (isUser) stringResource(R.string.role_operator) else stringResource(R.string.ai_title)

                val messageTimestamp = msg.timestamp
                // Remembered per timestamp, so the SimpleDateFormat is built only when the time
                // changes and not on every recomposition. The pattern gives a 24-hour time of day
                // with no date, in the device's default time zone.
                val timestampString = remember(messageTimestamp) {
                    val date = java.util.Date(messageTimestamp)
                    val sdf = java.text.SimpleDateFormat("HH:mm:ss", java.util.Locale.getDefault())
                    sdf.format(date)
                }

                Column(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalAlignment = if (isUser) Alignment.End else Alignment.Start
                ) {
                    // The divider and the label are centered in one Box, so the label pill sits on
                    // top of the line; the 12 dp spacer below separates it from the message
                    // header.
                    if (showHugeGap && index > 0) {
                        // --- Huge Time Gap Separator ---
                        Box(modifier = Modifier.fillMaxWidth()) {
                            DlHairlineDivider(
                                modifier = Modifier.align(
                                    Alignment.Center
                                )
                            )
                            // RoundedCornerShape(50) takes a percentage, so the label background
                            // gets fully rounded ends.
                            Box(
                                modifier = Modifier
                                    .align(Alignment.Center)
                                    .background(
                                        tokens.surfaceSubtle,
                                        RoundedCornerShape(50)
                                    )
                                    .padding(horizontal = 10.dp, vertical = 4.dp)
                            ) {
                                Text(
                                    stringResource(R.string.time_gap_label),
                                    style = MaterialTheme.typography.labelSmall,
                                    color = tokens.textTertiary,
                                    letterSpacing = 0.5.sp
                                )
                            }
                        }
                        Spacer(modifier = Modifier.height(12.dp))
                    }

                    // Bubble container
                    Column(
                        modifier = Modifier.fillMaxWidth(0.88f),
                        horizontalAlignment = if (isUser) Alignment.End else Alignment.Start
                    ) {
                        // Metadata Header (ROLE | TIMESTAMP)
                        Text(
                            text = "$roleLabel  |  $timestampString",
                            style = MaterialTheme.typography.labelSmall,
                            color = tokens.textTertiary,
                            modifier = Modifier.padding(bottom = 4.dp, start = 4.dp, end = 4.dp),
                            letterSpacing = 0.3.sp
                        )

                        // Message Bubble
                        Surface(
                            color = if (isUser) MaterialTheme.colorScheme.primaryContainer else tokens.bubbleIncoming,
                            shape = RoundedCornerShape(12.dp),
                            border = if (isUser) null else BorderStroke(
                                1.dp,
                                tokens.bubbleIncomingBorder
                            ),
                            modifier = Modifier.animateContentSize()
                        ) {
                            // SelectionContainer lets the user long-press and select part of the
                            // text, unlike the copy button, which always takes the whole text.
                            SelectionContainer {
                                Column(
                                    modifier = Modifier
                                        .padding(horizontal = 12.dp, vertical = 10.dp)
                                        .fillMaxWidth()
                                ) {
                                    // A block glyph is appended as a cursor only to non-user
                                    // messages that are still streaming. It is for display only,
                                    // because the copy button uses msg.text without it.
                                    Text(
                                        text = msg.text + if (msg.streaming && !isUser) "▋" else "",
                                        style = MaterialTheme.typography.bodyMedium,
                                        color = MaterialTheme.colorScheme.onSurface
                                    )

                                    // Only non-user messages get the copy row; user bubbles carry
                                    // none.
                                    if (!isUser) {
                                        Spacer(modifier = Modifier.height(4.dp))
                                        Row(
                                            modifier = Modifier.align(Alignment.End),
                                            verticalAlignment = Alignment.CenterVertically,
                                            horizontalArrangement = Arrangement.spacedBy(4.dp)
                                        ) {
                                            // Puts the full text on the clipboard as an
                                            // AnnotatedString and marks this message, which
                                            // switches its glyph and color below.
                                            IconButton(
                                                onClick = {
                                                    clipboard.setText(
                                                        AnnotatedString(
                                                            msg.text
                                                        )
                                                    )
                                                    copiedMessageId = msg.id
                                                },
                                                modifier = Modifier.size(28.dp)
                                            ) {
                                                // Compares against copiedMessageId on every
                                                // recomposition, so copying one message turns the
                                                // previous message's mark back into the copy glyph.
                                                Text(
                                                    if (copiedMessageId == msg.id) "✓" else "⧉",
                                                    style = MaterialTheme.typography.labelSmall,
                                                    color = if (copiedMessageId == msg.id) tokens.statusOnline else tokens.textTertiary
                                                )
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        DlHairlineDivider()
        // imePadding lifts the input row above the soft keyboard. It comes before the inner
        // padding, so the keyboard inset is added outside the row's own spacing.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.surface)
                .imePadding()
                .padding(horizontal = DlSpacing.base, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // maxLines = 4 lets a long draft grow to four lines and then scroll inside the field.
            OutlinedTextField(
                value = userInputText,
                onValueChange = { userInputText = it },
                modifier = Modifier
                    .weight(1f)
                    .testTag("ai_prompt_input"),
                placeholder = {
                    Text(
                        stringResource(if (isEnabled) R.string.ai_input_placeholder else R.string.ai_input_paused_placeholder)
                    )
                },
                maxLines = 4,
                shape = RoundedCornerShape(16.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = tokens.surfaceElevated,
                    unfocusedContainerColor = tokens.surfaceElevated,
                    focusedBorderColor = MaterialTheme.colorScheme.primary,
                    unfocusedBorderColor = tokens.hairline
                ),
                enabled = isEnabled
            )
            Spacer(Modifier.width(8.dp))
            // Recomputed on each recomposition from three inputs; a draft of only spaces counts as
            // blank, so it cannot be sent.
            val canSend = isEnabled && userInputText.isNotBlank() && !isLoading
            // The background here and the icon tint both follow canSend, so the button looks
            // inactive whenever sending is blocked.
            Surface(
                shape = RoundedCornerShape(14.dp),
                color = if (canSend) MaterialTheme.colorScheme.primary else tokens.surfaceElevated
            ) {
                // The click handler checks the canSend value captured at composition. The draft is
                // cleared only after onAsk returns, and the text is sent untrimmed.
                IconButton(
                    onClick = {
                        if (canSend) {
                            onAsk(userInputText)
                            userInputText = ""
                        }
                    },
                    modifier = Modifier.testTag("ai_send_button"),
                    enabled = canSend
                ) {
                    Icon(
                        Icons.AutoMirrored.Filled.Send,
                        stringResource(R.string.ai_send_cd),
                        tint = if (canSend) MaterialTheme.colorScheme.onPrimary else tokens.textTertiary
                    )
                }
            }
        }
    }
}
