/*
 * Sends one group moderation update through the repository and reports the outcome to the user as
 * a coordinator banner.
 */
package com.example.ui.viewmodel

import com.example.R
import com.example.data.model.ChatRoom
import com.example.data.repository.GroupForumRepository

internal class UpdateGroupModerationBlock(
    private val repo: GroupForumRepository,
    private val chat: ChatRoom,
    private val slowModeSeconds: Int?,
    private val toggleRestrictedUid: String?,
    private val antiSpamEnabled: Boolean?,
    private val topicsEnabled: Boolean?,
    private val linkedGroupId: String?,
    private val inviteExpiresAtEpochMs: Long?,
    private val coordinator: DlChatV3Coordinator,
) {
    /**
     * Must be called from a coroutine, and it returns only after the repository call finishes and
     * the banner has been raised.
     */
    suspend fun run() {
        // Exactly one banner is shown either way: success gives the synced string, and failure
        // gives the exception message, or the localized failure string when the message is null.
        repo.updateGroupModerationV3(
            chat,
            slowModeSeconds,
            toggleRestrictedUid,
            antiSpamEnabled,
            topicsEnabled,
            linkedGroupId,
            inviteExpiresAtEpochMs,
        ).fold(
            onSuccess = {
                coordinator.onBanner(coordinator.s(R.string.v3_group_synced))
            },
            onFailure = { e ->
                coordinator.onBanner(e.message ?: coordinator.s(R.string.v3_group_sync_failed))
            },
        )
    }
}
