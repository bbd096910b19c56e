package com.example.ui.viewmodel

import com.example.R
import com.example.data.repository.GroupForumRepository

/**
 * Toggles the RSVP for [eventId]. On failure we surface the error
 * message through the banner channel so the user sees something
 * useful instead of a silent no-op.
 */
internal suspend fun DlChatV3Coordinator.applyEventRsvp(
    repo: GroupForumRepository,
    chatId: String,
    eventId: String,
) = repo.toggleEventRsvp(chatId, eventId)
    .onFailure { e -> onBanner(e.message ?: s(R.string.v3_rsvp_failed)) }
    .let { Unit }
