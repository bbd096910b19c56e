/*
 * Renders one assistant-chat message as a padded column. Messages not from the user get a header
 * row with a label and, once the reply has finished streaming with non-blank text, a copy button;
 * the body then goes through RichMessageText. The copy button writes the text to the clipboard and
 * stores the message id in the shared copiedMessageId state. Every instance reads that state to
 * decide whether its own button says copied or copy. Because the state holds a single id, copying
 * another message turns the earlier button back to copy.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.data.model.AiAssistantMessage
import com.example.ui.components.RichMessageText
import com.example.ui.theme.DlTokens

/**
 * Holds the message, theme tokens, clipboard and shared copied-id state but keeps no state of its
 * own, so each call rebuilds the UI only from these values.
 */
private class DlAiMessageContent(
    private val item: AiAssistantMessage,
    private val tokens: DlTokens,
    private val clipboard: ClipboardManager,
    private val copiedMessageId: MutableState<String>,
) {
    /**
     * Called like a function, so it must run inside composition, where stringResource and
     * MaterialTheme reads are allowed.
     */
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.padding(14.dp),
            ) {
                // User messages skip the header and show only the body.
                if (!item.fromUser) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The label shows the streaming string while item.streaming is true
                            // and switches to the title once it becomes false.
                            Text(
                                text = stringResource(if (item.streaming) 
                                    R.string.ai_streaming_label else R.string.ai_title),
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.primary,
                                fontWeight = FontWeight.SemiBold,
                                )
                            // Copy is offered only for a finished, non-blank reply, so a partial
                            // stream or an empty answer is never copied.
                            if (!item.streaming && item.text.isNotBlank()) {
                                // Example: copying message "a" sets copiedMessageId to "a", so
                                // this button shows copied and every other message's button shows
                                // copy until a later copy replaces the id.
                                TextButton(
                                    onClick = {
                                        clipboard.setText(AnnotatedString(item.text))
                                        copiedMessageId.value = item.id
                                    },
                                    contentPadding = PaddingValues(horizontal = 6.dp, vertical = 2.dp),
                                    content = {
                                        Icon(
                                            imageVector = Icons.Filled.ContentCopy,
                                            contentDescription = stringResource(R.string.ai_copy_cd),
                                            modifier = Modifier.size(14.dp),
                                            )
                                        Spacer(modifier = Modifier.width(4.dp))
                                        Text(
                                            text = stringResource(if (copiedMessageId.value == item.id)
                                                R.string.common_copied else R.string.common_copy),
                                            style = MaterialTheme.typography.labelSmall,
                                            )
                                    },
                                )
                            }
                        }
                    // Separates the header row from the body; it is absent for user messages.
                    Spacer(modifier = Modifier.height(4.dp))
                }
                val text = item.text
                // A blank reply shows a thinking placeholder only while it is still streaming
                val content: String = if (text.isBlank())
                    (if (item.streaming) stringResource(R.string.ai_thinking) else "") else text
                // A finished reply with blank text passes an empty string, so the body renders
                // nothing instead of a placeholder.
                RichMessageText(
                    text = content,
                    baseColor = tokens.textPrimary,
                    linkColor = MaterialTheme.colorScheme.primary,
                    )
            }
    }
}
