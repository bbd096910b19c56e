package com.example.ui.viewmodel

import com.example.R
import com.example.data.repository.LinkedDevicesRepository

/**
 * Same shape as [applyChatHidden] but flips the chat's `locked` flag.
 */
internal suspend fun DlChatV3Coordinator.applyChatLocked(
    repo: LinkedDevicesRepository,
    chatId: String,
    isHidden: Boolean,
    wasLocked: Boolean,
) = repo.upsertPrivateChatSetting(chatId, isHidden, !wasLocked)
    .also { result ->
        if (result.isSuccess) onBanner(
            if (!wasLocked) s(R.string.vm_chat_locked)
            else s(R.string.vm_chat_unlocked)
        )
    }
    // On failure, surface the repository's message in the banner.
    .onFailure { e -> onBanner(e.message ?: s(R.string.v3_lock_failed)) }
    .let { Unit }
