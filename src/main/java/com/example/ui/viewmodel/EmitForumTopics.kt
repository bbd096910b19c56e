/*
 * Feeds the collector a chat's forum topics, or one empty list when there is no chat or no forum
 * repository.
 */
package com.example.ui.viewmodel

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

suspend fun DlChatV3Coordinator.emitForumTopics(collector: FlowCollector<Any>, chatId: String?) {
    // Copied to a local so the null check and the later call use the same value.
    val repo = forumRepo
    if (chatId != null) {
        if (repo != null) {
            val topicsFlow = repo.observeTopics(chatId)
            collector.emitAll(topicsFlow)
            return
        }
    }
    val empty = flowOf(emptyList<Any>())
    collector.emitAll(empty)
}
