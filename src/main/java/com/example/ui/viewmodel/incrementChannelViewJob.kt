/*
 * Asks the group repository to record one more view of the given chat through its moderation
 * update.
 */
package com.example.ui.viewmodel

import com.example.data.model.ChatRoom
import com.example.data.repository.GroupForumRepository

suspend fun incrementChannelViewJob(
    repo: GroupForumRepository,
    chat: ChatRoom
) {
    // Only the view-count flag is set; every other moderation field keeps its default.
    repo.updateGroupModerationV3(chat, incrementChannelView = true)
}
