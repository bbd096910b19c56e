/*
 * Creates a support ticket. On success it stores the new id as the coordinator's active ticket,
 * shows a shortened id in a banner, and then calls onCreated.
 */
package com.example.ui.viewmodel

import com.example.data.model.SupportCategory
import com.example.data.model.SupportPriority
import com.example.data.repository.SupportRepository

suspend fun createSupportTicket(
    repository: SupportRepository,
    userName: String,
    userPhoneOrEmail: String,
    category: SupportCategory,
    subject: String,
    description: String,
    priority: SupportPriority,
    whatsappOptIn: Boolean,
    coordinator: DlChatV6Coordinator,
    onCreated: (String) -> Unit,
) {
    repository.createTicket(
        userName,
        userPhoneOrEmail,
        category,
        subject,
        description,
        priority,
        whatsappOptIn,
    ).onSuccess { ticketId ->
        coordinator._activeTicketId.value = ticketId
        // take(6) shows at most the first six characters; an id shorter than that is shown whole.
        coordinator.onBanner("Support ticket created (#${ticketId.take(6)}).")
        // This runs after the active ticket id is set, so the callback sees the updated value.
        onCreated(ticketId)
    }.onFailure {
        coordinator.onBanner(it.message ?: "Couldn't create support ticket.")
    }
}
