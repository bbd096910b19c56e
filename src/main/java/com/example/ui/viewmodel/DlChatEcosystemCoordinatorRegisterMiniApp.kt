/*
 * Registers a Mini App through the repository and reports the outcome as a single banner, whether
 * it succeeds or fails.
 */
package com.example.ui.viewmodel

import com.example.data.repository.DeveloperEcosystemRepository

suspend fun DlChatEcosystemCoordinator.registerMiniApp(
    repository: DeveloperEcosystemRepository,
    title: String,
    launchUrl: String,
    description: String
) {
    val res = repository.registerMiniApp(title, launchUrl, description)
    if (res.isSuccess) {
        onBanner("Mini App registered (Testing).")
    } else {
        // A null message falls back to fixed text.
        onBanner(res.exceptionOrNull()?.message ?: "Could not register Mini App.")
    }
}
