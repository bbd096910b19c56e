/*
 * Asks the repository for a new key for one app and environment. On success it publishes a label
 * and the key, as a pair, into the coordinator's revealed-credential state, then posts a banner.
 */
package com.example.ui.viewmodel

import com.example.data.repository.DeveloperEcosystemRepository

/** Launched by [DlChatEcosystemCoordinator]; reveals the new key once and reports through its banner. */
private class RotateApplicationKeyLambda(
    private val repository: DeveloperEcosystemRepository,
    private val appId: String,
    private val environment: String,
    private val coordinator: DlChatEcosystemCoordinator
) {
    suspend operator fun invoke() {
        repository.rotateApplicationKey(appId, environment)
            .onSuccess { key ->
                coordinator._revealedCredential.value = "Rotated API Key (${environment} — copy once)" to key
                coordinator.onBanner("API key rotated.")
            }
            .onFailure { e ->
                coordinator.onBanner(e.message ?: "Could not rotate API key.")
            }
    }
}
