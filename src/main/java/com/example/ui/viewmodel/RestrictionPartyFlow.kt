/*
 * Recomputes, on every source emission, whether the session user is either party to the current
 * message restriction; the emitted value itself is ignored.
 */
package com.example.ui.viewmodel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class RestrictionPartyFlow(private val source: Flow<Any>, private val model: DlChatViewModel) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) = source.collect { list ->
        val session = model.session.value
        val restr = model.messageRestrictions.value
        val isRes = restr?.restrictedTo == session?.userId
        val isReq = restr?.requester == session?.userId
        // A null restriction always yields false.
        collector.emit(restr != null && (isRes || isReq))
    }
}
