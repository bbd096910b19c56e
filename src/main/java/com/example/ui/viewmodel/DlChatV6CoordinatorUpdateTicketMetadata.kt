/*
 * Updates a support ticket's status, priority and assigned agent in one repository call, then
 * shows a banner for the outcome.
 */
package com.example.ui.viewmodel

import com.example.data.model.SupportPriority
import com.example.data.model.SupportTicketStatus
import com.example.data.repository.SupportRepository

suspend fun DlChatV6Coordinator.updateTicketMetadata(
    repository: SupportRepository,
    ticketId: String,
    status: SupportTicketStatus?,
    priority: SupportPriority?,
    assignedAgentUid: String?,
    assignedAgentName: String?,
) {
    val result = repository.updateTicketMetadata(ticketId, status, priority, assignedAgentUid, assignedAgentName)
    result.onSuccess { onBanner("Ticket updated.") }
    // An error without a message falls back to fixed text.
    result.onFailure { onBanner(it.message ?: "Couldn't update ticket.") }
}
