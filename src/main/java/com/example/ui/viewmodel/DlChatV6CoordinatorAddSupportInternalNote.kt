/*
 * Saves an internal staff note on a ticket, tagged with the caller's staff role, and reports
 * success or failure as a banner.
 */
package com.example.ui.viewmodel

import com.example.data.repository.SupportRepository

suspend fun addSupportInternalNote(
    repository: SupportRepository,
    ticketId: String,
    authorName: String,
    note: String,
    coordinator: DlChatV6Coordinator,
) {
    // The role is read once, when the call starts, so a role change during the request does not
    // affect it.
    val role = coordinator.staffRoleState.value
    repository.addInternalNote(ticketId, authorName, note, role)
        .onSuccess { coordinator.onBanner("Internal staff note added.") }
        .onFailure { coordinator.onBanner(it.message ?: "Couldn't save internal note.") }
}
