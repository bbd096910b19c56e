/*
 * Creates a scheduled event in a room through the forum repository and reports the outcome as a
 * banner.
 */
package com.example.ui.viewmodel

import com.example.R
import com.example.data.repository.GroupForumRepository

internal suspend fun DlChatV3Coordinator.runCreateGroupEvent(
    forumRepository: GroupForumRepository,
    roomId: String,
    title: String,
    description: String,
    startMillis: Long,
) {
    // The success banner shows the caller's title, not a value from the repository. startMillis is
    // passed through unchanged.
    forumRepository.createGroupEvent(
        roomId,
        title,
        description,
        startMillis,
    ).fold(
        onSuccess = { onBanner(s(R.string.vm_event_created, title)) },
        onFailure = { onBanner(it.message ?: s(R.string.v3_event_failed)) },
    )
}
