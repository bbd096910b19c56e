/*
 * Saves the developer profile through the repository and shows one banner for success or failure.
 */
package com.example.ui.viewmodel

import com.example.data.repository.DeveloperEcosystemRepository

suspend fun DlChatEcosystemCoordinator.registerOrUpdateDeveloper(
    repository: DeveloperEcosystemRepository,
    displayName: String,
    orgName: String,
    website: String,
    supportEmail: String
) {
    val res = repository.registerOrUpdateDeveloper(displayName, orgName, website, supportEmail)
    if (res.isSuccess) {
        onBanner("Developer profile saved.")
    } else {
        // When the failure carries no message, a fixed fallback text is shown.
        onBanner(res.exceptionOrNull()?.message ?: "Could not save developer profile.")
    }
}
