/*
 * Wraps a story-list flow so that every collected list is filtered through the visibility
 * collector before it reaches the given collector.
 */
package com.example.ui.viewmodel

import com.example.data.model.StoryItem
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DlChatViewModelMapStories(
    private val upstream: Flow<List<StoryItem>>,
    private val viewModel: DlChatViewModel
) : Flow<List<StoryItem>> {
    override suspend fun collect(collector: FlowCollector<List<StoryItem>>) {
        upstream.collect(DlChatViewModelMapStoriesCollector(collector, viewModel))
    }
}
