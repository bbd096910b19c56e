/*
 * Forwards one ticket's message stream to the collector, or falls back to a single empty list.
 */
package com.example.ui.viewmodel

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal suspend fun DlChatV6Coordinator.emitTicketMessagesFlow(
    collector: FlowCollector<Any?>,
    value: Any?
) {
    // A null value passes this cast, but any non-String value makes it throw.
    val tid = value as String?
    val flow = if (!tid.isNullOrBlank() && supportRepo != null) {
        supportRepo.observeTicketMessages(tid)
    } else {
        flowOf(emptyList())
    }
    collector.emitAll(flow)
}
