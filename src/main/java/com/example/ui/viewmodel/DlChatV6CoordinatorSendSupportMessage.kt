/*
 * Posts a reply on a support ticket and shows a banner: the WhatsApp delivery note the repository
 * returns when there is one, otherwise a fixed confirmation, or the failure's message.
 */
package com.example.ui.viewmodel

import com.example.data.model.SupportTicket
import com.example.data.repository.SupportRepository

suspend fun sendSupportMessageAction(
    repository: SupportRepository,
    ticket: SupportTicket,
    senderName: String,
    body: String,
    asSupportStaff: Boolean,
    alsoNotifyWhatsApp: Boolean,
    whatsappRecipientE164: String?,
    coordinator: DlChatV6Coordinator,
) {
    repository.sendTicketMessage(ticket, senderName, body, asSupportStaff, alsoNotifyWhatsApp, whatsappRecipientE164)
        .onSuccess { whatsappStatus -> coordinator.onBanner(whatsappStatus ?: "Reply sent.") }
        .onFailure { coordinator.onBanner(it.message ?: "Couldn't send reply.") }
}
