/*
 * Flips a bot's enabled flag through the repository, then reports the new state or the failure as
 * a coordinator banner.
 */
package com.example.ui.viewmodel

import com.example.data.model.BotProfile
import com.example.data.repository.DeveloperEcosystemRepository

suspend fun toggleBotEnabled(
    repo: DeveloperEcosystemRepository,
    bot: BotProfile,
    coordinator: DlChatEcosystemCoordinator
) {
    val res = repo.toggleBotEnabled(bot)
    // bot still holds the state from before the toggle
    if (res.isSuccess) coordinator.onBanner(if (bot.enabled) "Bot disabled." else "Bot enabled.")
    res.exceptionOrNull()?.let { e -> coordinator.onBanner(e.message ?: "Could not toggle bot.") }
}
