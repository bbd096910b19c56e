/*
 * Sends one warning request built from the constructor's fields plus the coordinator's current
 * staff role, then posts exactly one banner: a fixed confirmation on success or the failure's
 * message.
 */
package com.example.ui.viewmodel

import com.example.data.repository.TrustSafetyRepository

/**
 * Issues a warning through the trust-safety repository and reports the outcome
 * on the coordinator's banner.
 */
class IssueWarningAction(
    private val repository: TrustSafetyRepository,
    private val targetUid: String,
    private val reasonCode: String,
    private val title: String,
    private val description: String,
    private val severity: String,
    private val actorName: String,
    private val coordinator: DlChatV6Coordinator,
) {
    suspend fun run() {
        // The staff role is read from staffRoleState when run is called, so a role change after
        // construction still applies.
        val result = repository.issueWarning(
            targetUid,
            reasonCode,
            title,
            description,
            severity,
            actorName,
            coordinator.staffRoleState.value,
        )
        result.onSuccess {
            coordinator.onBanner.invoke("Warning issued to user.")
        }
        result.onFailure { e ->
            coordinator.onBanner.invoke(e.message ?: "Couldn't issue warning.")
        }
    }
}
