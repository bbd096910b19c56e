/*
 * Creates an application and API key, exposes the plain key with an environment label, then posts
 * a banner.
 */
package com.example.ui.viewmodel

import com.example.data.repository.DeveloperEcosystemRepository

internal suspend fun DlChatEcosystemCoordinator.createApplicationAndKeyJob(
    redirectUri: String,
    repository: DeveloperEcosystemRepository,
    name: String,
    appType: String,
    environment: String,
    description: String,
) {
    // Comma-separated redirects are trimmed and blanks are dropped, so "x, ,y" gives [x, y] and an
    // empty field gives an empty list.
    val redirects = redirectUri.split(",").map { it.trim() }.filter { it.isNotEmpty() }
    repository.createApplicationAndKey(name, appType, environment, description, redirects)
        .onSuccess { (_, plainKey) ->
            _revealedCredential.value = "API Key ($environment — copy once)" to plainKey
            onBanner("Application created & API key issued.")
        }
        .onFailure { onBanner(it.message ?: "Could not create application.") }
}
