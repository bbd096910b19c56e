/*
 * Records OAuth consent for a client through the developer repository on the coordinator scope;
 * the success banner names the client by its display name, not its id.
 */
package com.example.ui.viewmodel

import kotlinx.coroutines.launch

fun DlChatEcosystemCoordinator.grantOAuthConsent(
    clientId: String, clientName: String, scopes: List<String>
): kotlinx.coroutines.Job {
    val repo = developerEcosystemRepository
    return scope.launch {
        repo.grantOAuthConsent(clientId, clientName, scopes)
            .onSuccess { onBanner("OAuth consent granted for $clientName.") }
            .onFailure { onBanner(it.message ?: "Could not save consent.") }
    }
}
