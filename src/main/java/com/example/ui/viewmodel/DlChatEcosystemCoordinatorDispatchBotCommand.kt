/*
 * Runs a bot command via the developer repository on the coordinator scope; replies are stored
 * paired with the bot's @username, while only failures produce a banner.
 */
package com.example.ui.viewmodel

import com.example.data.model.BotProfile
import kotlinx.coroutines.launch

fun DlChatEcosystemCoordinator.dispatchBotCommand(bot: BotProfile, inputText: String): kotlinx.coroutines.Job {
    val repo = developerEcosystemRepository
    return scope.launch {
        repo.dispatchBotCommand(bot, inputText)
            .onSuccess { _lastBotReply.value = "@${bot.username}" to it }
            .onFailure { onBanner(it.message ?: "Bot command failed.") }
    }
}
