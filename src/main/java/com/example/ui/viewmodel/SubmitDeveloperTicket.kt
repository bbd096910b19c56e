/*
 * Opens a developer support ticket through the repository, then shows one banner on the
 * coordinator for success or for failure.
 */
package com.example.ui.viewmodel

import com.example.data.repository.DeveloperEcosystemRepository

suspend fun submitDeveloperTicket(
    repo: DeveloperEcosystemRepository,
    subject: String,
    category: String,
    message: String,
    coordinator: DlChatEcosystemCoordinator
) {
    val res = repo.submitDeveloperTicket(subject, category, message)
    if (res.isSuccess) coordinator.onBanner("Developer support ticket opened.")
    // A null exception message falls back to fixed text.
    res.exceptionOrNull()?.let { e -> coordinator.onBanner(e.message ?: "Could not submit ticket.") }
}
