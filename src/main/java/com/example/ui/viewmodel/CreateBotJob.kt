/*
 * Registers a bot through the repository and banners the outcome.
 */
package com.example.ui.viewmodel

import com.example.data.repository.DeveloperEcosystemRepository

internal suspend fun DlChatEcosystemCoordinator.createBotJob(
    repository: DeveloperEcosystemRepository,
    name: String,
    username: String,
    description: String,
    privacyMode: String,
) {
    repository.createBot(name, username, description, privacyMode)
        .onSuccess { onBanner("Bot @$username registered.") }
        .onFailure { onBanner(it.message ?: "Could not register bot.") }
}
