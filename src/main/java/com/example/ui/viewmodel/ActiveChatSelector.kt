/*
 * Resolves the open chat id to a room, searching the first list before the direct-message list.
 */
package com.example.ui.viewmodel

import com.example.data.model.ChatRoom
import com.example.data.model.UiState

/**
 * Finds the currently open chat by id in the first room list,
 * falling back to the second list when it is not there.
 */
internal class ActiveChatSelector {

    operator fun invoke(
        id: String?,
        d: UiState<List<ChatRoom>>?,
        dms: UiState<List<ChatRoom>>?,
    ): ChatRoom? {
        if (id == null) return null
        // A list that is still loading or has failed counts as empty, so the lookup falls through
        // instead of failing.
        val participant = (d as? UiState.Success)?.data ?: emptyList()
        return participant.find { it.id == id }
            ?: ((dms as? UiState.Success)?.data ?: emptyList()).find { it.id == id }
    }
}
