/*
 * Renders one support-ticket chat message as a bubble inside a lazy list, picking it by index from
 * a fixed list. Each message is classified by sender role and uid, and that classification sets
 * the bubble's alignment, fill color, border color and the label above the body.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.data.model.SupportTicketMessage
import com.example.ui.theme.DlTokens

/** Bolha por mensagem. */
internal class SupportTicketChatItem(
    private val items: List<SupportTicketMessage>,
    private val myUid: String,
    private val tokens: DlTokens,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie in 0 until items.size, or the list access throws.
        val msg = items[index]
        // The role match ignores case, so "support_agent" also counts; any other role, including
        // an empty one, is treated as non-support.
        val isSupport = msg.senderRole.equals("SUPPORT_AGENT", ignoreCase = true)
        // Mensagens do agente nunca ficam à direita, mesmo com o mesmo uid
        val isMine = msg.senderId == myUid && !isSupport
        val align = when {
            isMine -> Alignment.End
            else -> Alignment.Start
        }
        val bubbleColor = when {
            isMine -> MaterialTheme.colorScheme.primaryContainer
            else -> tokens.surfaceElevated
        }
        // The border follows isSupport rather than isMine, so only agent messages get the primary
        // outline.
        val borderColor = when {
            isSupport -> MaterialTheme.colorScheme.primary
            else -> tokens.hairline
        }
        // Filling the full width is what lets horizontalAlignment move the narrower bubble to
        // either edge.
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = align,
        ) {
            // The 320dp width cap makes long bodies wrap instead of spanning the row.
            Surface(
                shape = RoundedCornerShape(14.dp),
                color = bubbleColor,
                border = BorderStroke(1.dp, borderColor),
                modifier = Modifier.widthIn(max = 320.dp),
            ) {
                Column(Modifier.padding(horizontal = 12.dp, vertical = 10.dp)) {
                    // Every non-support message is labelled "Você", even one whose senderId
                    // differs from myUid.
                    Text(
                        text = if (isSupport) "Suporte" else "Você",
                        style = MaterialTheme.typography.labelSmall,
                        color = tokens.textTertiary,
                    )
                    Spacer(Modifier.height(4.dp))
                    Text(
                        text = msg.body,
                        style = MaterialTheme.typography.bodyMedium,
                        color = tokens.textPrimary,
                    )
                }
            }
        }
    }
}
