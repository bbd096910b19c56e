/*
 * Creates an OAuth client through the developer repository inside a coroutine on the coordinator
 * scope, then shows a success banner or the failure's message.
 */
package com.example.ui.viewmodel

import kotlinx.coroutines.launch

fun DlChatEcosystemCoordinator.createOAuthApplication(
    name: String, redirectUri: String, scopes: List<String>
): kotlinx.coroutines.Job {
    val repo = developerEcosystemRepository
    return scope.launch {
        repo.createOAuthApplication(name, redirectUri, scopes)
            .onSuccess { onBanner("OAuth client created (PKCE S256 enabled).") }
            .onFailure { onBanner(it.message ?: "Could not create OAuth client.") }
    }
}
