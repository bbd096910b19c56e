/*
 * Sends one grant id to the repository's revocation call and turns the outcome into one banner
 * message, using the exception's message when there is one.
 */
package com.example.ui.viewmodel

import com.example.data.repository.DeveloperEcosystemRepository

/** Launched by [DlChatEcosystemCoordinator]; reports the revocation outcome through its banner. */
private class RevokeOAuthGrantLambda(
    private val repository: DeveloperEcosystemRepository,
    private val grantId: String,
    private val coordinator: DlChatEcosystemCoordinator
) {
    suspend operator fun invoke() {
        repository.revokeOAuthGrant(grantId)
            .onSuccess {
                // Fixed text; the success value is ignored.
                coordinator.onBanner("OAuth grant revoked.")
            }
            .onFailure { e ->
                coordinator.onBanner(e.message ?: "Could not revoke grant.")
            }
    }
}
