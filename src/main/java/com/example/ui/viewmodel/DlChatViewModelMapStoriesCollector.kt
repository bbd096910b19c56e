/*
 * Filters each emitted story list for the current user and emits the result, which may be empty.
 */
package com.example.ui.viewmodel

import com.example.data.model.StoryItem
import kotlinx.coroutines.flow.FlowCollector

// Drops stories hidden from the current user, unless the current user wrote them.
class DlChatViewModelMapStoriesCollector(
    private val downstream: FlowCollector<List<StoryItem>>,
    private val viewModel: DlChatViewModel
) : FlowCollector<List<StoryItem>> {
    override suspend fun emit(value: List<StoryItem>) {
        // A story hiding the current user and written by someone else is dropped. One the user
        // wrote is kept even if hidden.
        val filtered = value.filter { story ->
            !(story.hiddenFromUids.contains(viewModel.currentUserId) &&
                    story.authorId != viewModel.currentUserId)
        }
        downstream.emit(filtered)
    }
}
