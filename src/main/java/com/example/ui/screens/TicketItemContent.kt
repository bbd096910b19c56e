/*
 * Draws one support-ticket row of a lazy list. For the given index it parses the ticket's raw
 * status, picks an accent color from it, and shows a rounded, bordered, clickable card whose body
 * is TicketCardContent. A click runs TicketSelectAction, which is built from onSelectTicket and
 * the ticket.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.example.data.model.SupportTicket
import com.example.data.model.SupportTicketStatus
import com.example.ui.theme.DlTokens
import com.example.ui.theme.DlCrimson

class TicketItemContent(
    private val items: List<SupportTicket>,
    private val tokens: DlTokens,
    private val onSelectTicket: (SupportTicket) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val ticket = items[index]
        // The status is parsed once here and passed down, so the color choice and the card body
        // see the same status value.
        val status = SupportTicketStatus.fromRaw(ticket.status)
        // Accent color shown for the ticket's current status
        val statusOnline = when (status) {
            SupportTicketStatus.RESOLVED, SupportTicketStatus.CLOSED -> tokens.statusOnline
            SupportTicketStatus.ESCALATED -> DlCrimson
            SupportTicketStatus.WAITING_ON_USER -> tokens.statusAway
            else -> MaterialTheme.colorScheme.primary
        }
        val shape = RoundedCornerShape(14.dp)
        val surfaceElevated = tokens.surfaceElevated
        val stroke = BorderStroke(1.dp, tokens.hairline)
        val modifier = Modifier.fillMaxWidth().clip(shape)
        // The action is keyed on both the callback and the ticket, so a new handler or a different
        // ticket at this index yields a fresh action. Otherwise the same instance is reused across
        // recompositions.
        val function = remember(onSelectTicket, ticket) { TicketSelectAction(onSelectTicket, ticket) }
        val surfaceModifier = modifier
            .clickable(onClick = function)
            .testTag("ticket_card_" + ticket.id)
        Surface(
            modifier = surfaceModifier,
            shape = shape,
            color = surfaceElevated,
            border = stroke
        ) {
            TicketCardContent(
                ticket = ticket,
                tokens = tokens,
                status = status,
                stColor = statusOnline
            )
        }
    }
}
