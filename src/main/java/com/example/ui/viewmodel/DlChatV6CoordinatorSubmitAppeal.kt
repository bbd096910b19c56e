/*
 * Submits an appeal against a restriction through the trust-and-safety repository and reports the
 * outcome as a coordinator banner. run suspends until the repository returns its result, then
 * posts exactly one message.
 */
package com.example.ui.viewmodel

import com.example.data.repository.TrustSafetyRepository

internal class DlChatV6CoordinatorSubmitAppeal(
    private val repo: TrustSafetyRepository,
    private val restrictionId: String,
    private val originalEnforcerUid: String,
    private val reason: String,
    private val existingForRestriction: Int,
    private val coordinator: DlChatV6Coordinator
) {
    suspend fun run() {
        val result = repo.submitAppeal(restrictionId, originalEnforcerUid, reason, existingForRestriction)
        result.onSuccess {
            coordinator.onBanner("Appeal submitted for independent moderator review.")
        }
        // A failure whose exception has a null message falls back to the fixed text.
        result.onFailure { e ->
            coordinator.onBanner(e.message ?: "Couldn't submit appeal.")
        }
    }
}
