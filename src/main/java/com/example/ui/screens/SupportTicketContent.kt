/*
 * Draws the body of one support ticket card: a header row with the subject and a status pill, a
 * category and priority line, a two-line preview, and a footer with the agent and the last update
 * time. The caller supplies the status and its color separately from the ticket, and only the card
 * layout is decided here.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.R
import com.example.data.model.SupportCategory
import com.example.data.model.SupportPriority
import com.example.data.model.SupportTicket
import com.example.data.model.SupportTicketStatus
import com.example.ui.components.DlStatusPill
import com.example.ui.components.formatRelativeTimeLocalized
import com.example.ui.theme.DlTokens

@Composable
internal fun TicketCardContent(
    ticket: SupportTicket,
    tokens: DlTokens,
    status: SupportTicketStatus,
    stColor: Color,
) {
    Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 1f gives the subject all width the pill leaves over, so a long subject
            // shrinks or wraps and the pill stays at the right edge.
            Text(
                ticket.subject,
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold,
                color = tokens.textPrimary,
                modifier = Modifier.weight(1f)
            )
            // Fixed 8dp gap so the subject never touches the pill, even when the subject fills its
            // weighted space.
            Spacer(Modifier.width(8.dp))
            DlStatusPill(text = status.label, color = stColor)
        }
        // Both raw ticket fields go through fromRaw to their enums, and the two labels are joined
        // with a middle dot, so the line reads as category label, dot, priority label.
        Text(
            "${SupportCategory.fromRaw(ticket.category).label} · ${SupportPriority.fromRaw(ticket.priority).label}",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.primary
        )
        // Falls back to the ticket description when there is no last message yet
        Text(
            ticket.lastMessageText.ifBlank { ticket.description },
            style = MaterialTheme.typography.bodySmall,
            color = tokens.textSecondary,
            maxLines = 2
        )
        // Top alignment keeps the time level with the first line if the agent text wraps to more
        // than one line.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // A name that is empty or only whitespace counts as unassigned and shows the awaiting
            // text; otherwise the name fills the placeholder of the assigned string.
            Text(
                text = if (ticket.assignedAgentName.isNotBlank()) stringResource(R.string.support_assigned_agent, ticket.assignedAgentName) else stringResource(R.string.support_awaiting_agent),
                style = MaterialTheme.typography.labelSmall,
                color = tokens.textTertiary,
            )
            // The update time is shown relative to now, not as an absolute timestamp.
            Text(
                formatRelativeTimeLocalized(ticket.updatedAt),
                style = MaterialTheme.typography.labelSmall,
                color = tokens.textTertiary
            )
        }
    }
}
