/*
 * Sets an admin review status on a developer application and shows one banner with the outcome.
 */
package com.example.ui.viewmodel

import com.example.data.repository.DeveloperEcosystemRepository

suspend fun DlChatEcosystemCoordinator.reviewDeveloperAppAsAdmin(
    repository: DeveloperEcosystemRepository,
    appId: String,
    nextStatus: String
) {
    val res = repository.reviewDeveloperAppAsAdmin(appId, nextStatus)
    if (res.isSuccess) {
        // The banner repeats nextStatus exactly as it was passed.
        onBanner("Application status set to $nextStatus.")
    } else {
        onBanner(res.exceptionOrNull()?.message ?: "Could not review application.")
    }
}
