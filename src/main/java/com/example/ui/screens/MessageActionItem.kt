/*
 * Renders one row of a list of chat rooms that a message can be forwarded to. The row at the given
 * index shows a forward icon next to the room's localized title. Tapping it forwards to that room
 * and then runs the dismiss callback, in that order. A hairline divider is emitted after each row.
 */
package com.example.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Forward
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.data.model.ChatRoom
import com.example.ui.components.DlHairlineDivider
import com.example.ui.components.localizedTitle
import com.example.ui.theme.DlTokens

class MessageActionItem(
    private val items: List<ChatRoom>,
    private val onForward: (ChatRoom) -> Unit,
    private val onDismiss: () -> Unit,
    private val myUid: String,
    private val tokens: DlTokens,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within the bounds of items, because List.get throws for an index
        // outside them.
        val room = items[index]
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .defaultMinSize(minHeight = 48.dp)
                .clickable(
                    onClick = remember(onForward, room, onDismiss) {
                        MessageForwardAction(onForward, room, onDismiss)
                    }
                )
                .padding(vertical = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon is decorative, so it has no content description and the title text carries
            // the meaning.
            Icon(
                imageVector = Icons.Filled.Forward,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.primary,
            )
            Spacer(Modifier.width(10.dp))
            // The title is computed from both the room and the current user's uid.
            Text(
                text = room.localizedTitle(myUid),
                color = tokens.textPrimary,
                style = MaterialTheme.typography.titleMedium,
            )
        }
        // Every row emits a divider, including the last one.
        DlHairlineDivider()
    }
}
