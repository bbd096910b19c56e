/*
 * Creates a forum topic with a title and emoji in the given room and reports the outcome as a
 * banner.
 */
package com.example.ui.viewmodel

import com.example.R
import com.example.data.model.ChatRoom
import com.example.data.repository.GroupForumRepository

internal suspend fun DlChatV3Coordinator.runCreateTopic(
    forumRepository: GroupForumRepository,
    room: ChatRoom,
    title: String,
    emoji: String,
) {
    // The success banner repeats the caller's title. A failure with no message falls back to a
    // generic string resource.
    forumRepository.createTopic(
        room,
        title,
        emoji,
    ).fold(
        onSuccess = { onBanner(s(R.string.vm_topic_created, title)) },
        onFailure = { onBanner(it.message ?: s(R.string.v3_topic_failed)) },
    )
}
