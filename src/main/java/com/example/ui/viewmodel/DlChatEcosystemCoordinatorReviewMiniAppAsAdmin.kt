/*
 * Sets an admin review status on a Mini App and shows one banner with the outcome.
 */
package com.example.ui.viewmodel

import com.example.data.repository.DeveloperEcosystemRepository

suspend fun DlChatEcosystemCoordinator.reviewMiniAppAsAdmin(
    repository: DeveloperEcosystemRepository,
    miniAppId: String,
    nextStatus: String
) {
    val res = repository.reviewMiniAppAsAdmin(miniAppId, nextStatus)
    if (res.isSuccess) {
        onBanner("Mini App status set to $nextStatus.")
    } else {
        // A failure without a message gets a fixed text.
        onBanner(res.exceptionOrNull()?.message ?: "Could not review Mini App.")
    }
}
