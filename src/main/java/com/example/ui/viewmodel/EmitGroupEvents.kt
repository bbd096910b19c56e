/*
 * Feeds the collector a chat's group events, or one empty list when the chat id or forum
 * repository is null.
 */
package com.example.ui.viewmodel

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

suspend fun DlChatV3Coordinator.emitGroupEvents(collector: FlowCollector<Any>, chatId: String?) {
    val repo = forumRepo
    if (chatId != null) {
        if (repo != null) {
            val eventsFlow = repo.observeGroupEvents(chatId)
            collector.emitAll(eventsFlow)
            return
        }
    }
    // flowOf emits a single empty list and completes, so the collector gets exactly one emission
    // here.
    val empty = flowOf(emptyList<Any>())
    collector.emitAll(empty)
}
