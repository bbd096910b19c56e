/*
 * Joins a group with an invite code and, depending on the action the repository returns, either
 * opens the chat or reports that the invite was requested.
 */
package com.example.ui.viewmodel

import com.example.R
import com.example.data.repository.GroupForumRepository

suspend fun joinByInviteQrJob(
    repo: GroupForumRepository,
    chatId: String?,
    inviteCode: String,
    onOpenChat: (String) -> Unit,
    coordinator: DlChatV3Coordinator
) {
    repo.joinGroupByInvite(chatId, inviteCode)
        .onSuccess { (id, action) ->
            if (action == "OPENED" || action == "JOINED") {
                onOpenChat(id)
                coordinator.onBanner(coordinator.s(R.string.vm_invite_joined))
            } else {
                // Any other action string leaves the chat unopened and only shows the requested
                // banner.
                coordinator.onBanner(coordinator.s(R.string.vm_invite_requested))
            }
        }
        .onFailure { e ->
            coordinator.onBanner(e.message ?: coordinator.s(R.string.vm_join_failed))
        }
}
