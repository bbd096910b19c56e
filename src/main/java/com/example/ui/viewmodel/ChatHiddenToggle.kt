package com.example.ui.viewmodel

import com.example.R
import com.example.data.repository.LinkedDevicesRepository

/**
 * Toggles the "hide this chat from my list" flag and surfaces a
 * localised banner telling the user which direction the action took
 * ("Hidden" when hiding, "Unhidden" when revealing). On failure the
 * repository error's own message is shown, falling back to localised
 * v3 copy.
 *
 * Mirrors [applyChatLocked].
 */
internal suspend fun DlChatV3Coordinator.applyChatHidden(
    repo: LinkedDevicesRepository,
    chatId: String,
    wasHidden: Boolean,
    isLocked: Boolean,
) = repo.upsertPrivateChatSetting(chatId, !wasHidden, isLocked)
    .also { result ->
        if (result.isSuccess) onBanner(
            if (!wasHidden) s(R.string.vm_chat_hidden)
            else s(R.string.vm_chat_unhidden)
        )
    }
    .onFailure { e -> onBanner(e.message ?: s(R.string.v3_hide_failed)) }
    .let { Unit }
