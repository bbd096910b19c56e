/*
 * Animates the list so its last entry, found through the filtered messages' lastIndex, comes into
 * view.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import com.example.data.model.ChatMessage

// Scroll to the last message of the filtered list.
suspend fun scrollToLastMessage(
    listState: LazyListState,
    filteredMessages: List<ChatMessage>
) {
    listState.animateScrollToItem(filteredMessages.lastIndex)
}
