/*
 * Renders one chat message for a lazy list row by indexing into a fixed message list and wrapping
 * the shared bubble composable in a bordered surface whose alignment, corners and colors differ
 * for user messages.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.unit.dp

import com.example.data.model.AiAssistantMessage
import com.example.ui.theme.DlTokens

/**
 * Keeps the list and the copied-message state so each row call needs only an index.
 */
internal class DlAiMessageItemContent(
    private val items: List<AiAssistantMessage>,
    private val tokens: DlTokens,
    private val clipboard: ClipboardManager,
    private val copiedMessageId: MutableState<String?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws.
        val item = items[index]
        Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = if (item.fromUser) Alignment.End else Alignment.Start) {
            // Corners run top-start, top-end, bottom-end, bottom-start, so a user message gets a 4
            // dp bottom-end corner and others a 4 dp bottom-start corner, on the side the bubble
            // aligns to.
            Surface(
                modifier = Modifier.widthIn(max = 330.dp),
                shape = RoundedCornerShape(16.dp, 16.dp, if (item.fromUser) 4.dp else 16.dp, if (item.fromUser) 16.dp else 4.dp),
                color = if (item.fromUser) MaterialTheme.colorScheme.primaryContainer else tokens.surfaceElevated,
                border = BorderStroke(1.dp, if (item.fromUser) MaterialTheme.colorScheme.primary.copy(alpha = 0.35f) else tokens.hairline)
            ) {
                DlAiMessageBubble(item, tokens, clipboard, copiedMessageId)
            }
        }
    }
}
