/*
 * Renders one support ticket message as a vertical stack: a sender row, the body text and a
 * relative timestamp, spaced 4dp apart inside 12dp padding. Two caller flags drive the styling
 * independently. isStaff tints the sender name with the primary colour and adds a verified icon
 * and a localized staff pill. isMine changes only the body colour, to onPrimaryContainer. Colours
 * not taken from the Material theme come from the passed tokens.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.R
import com.example.data.model.SupportTicketMessage
import com.example.ui.components.DlStatusPill
import com.example.ui.components.formatRelativeTimeLocalized
import com.example.ui.theme.DlTokens

/**
 * Content of a single chat bubble: sender line (with staff badge), message body and relative time.
 */
@Composable
internal fun SupportTicketMessageContent(
    message: SupportTicketMessage,
    isMine: Boolean,
    tokens: DlTokens,
    isStaff: Boolean
) {
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(
                message.senderName,
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.SemiBold,
                color = if (isStaff) MaterialTheme.colorScheme.primary else tokens.textPrimary
            )
            // The icon has a null content description, so screen readers skip it; the pill beside
            // it carries the staff meaning as readable text.
            if (isStaff) {
                Icon(
                    imageVector = Icons.Filled.Verified,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = MaterialTheme.colorScheme.primary
                )
                DlStatusPill(
                    text = stringResource(R.string.support_official_staff_badge),
                    color = MaterialTheme.colorScheme.primary
                )
            }
        }
        // Only the body changes colour with isMine; the sender name and the time keep the same
        // colours whoever sent the message.
        Text(
            message.body,
            style = MaterialTheme.typography.bodyMedium,
            color = if (isMine) MaterialTheme.colorScheme.onPrimaryContainer else tokens.textPrimary
        )
        // createdAt goes through the shared localized relative-time formatter, and the tertiary
        // token colour keeps the time visually below the body.
        Text(
            text = formatRelativeTimeLocalized(message.createdAt),
            style = MaterialTheme.typography.labelSmall,
            color = tokens.textTertiary
        )
    }
}
