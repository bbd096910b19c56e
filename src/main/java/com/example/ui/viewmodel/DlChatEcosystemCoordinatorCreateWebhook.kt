/*
 * Registers a webhook via the developer repository on the coordinator scope; success publishes the
 * signing secret for display, then banners the environment.
 */
package com.example.ui.viewmodel

import kotlinx.coroutines.launch

fun DlChatEcosystemCoordinator.createWebhook(
    targetUrl: String, environment: String, events: List<String>
): kotlinx.coroutines.Job {
    val repo = developerEcosystemRepository
    return scope.launch {
        repo.createWebhook(targetUrl, environment, events)
            .onSuccess {
                // Only the second element of the returned pair is exposed, under this label.
                _revealedCredential.value = "Webhook Signing Secret (copy once)" to it.second
                onBanner("Webhook registered ($environment).")
            }
            .onFailure { onBanner(it.message ?: "Could not create webhook.") }
    }
}
