/*
 * Creates or updates a support agent's profile under the caller's current staff role and shows a
 * banner for the outcome.
 */
package com.example.ui.viewmodel

import com.example.data.repository.SupportRepository

suspend fun DlChatV6Coordinator.upsertSupportAgent(
    repository: SupportRepository,
    userId: String,
    displayName: String,
    specialty: String,
    availability: String,
) {
    val role = staffRoleState.value
    val result = repository.upsertSupportAgent(userId, displayName, specialty, availability, role)
    result.onSuccess { onBanner("Support agent updated.") }
    // An error without a message gets fixed text.
    result.onFailure { onBanner(it.message ?: "Couldn't update agent.") }
}
