/*
 * Turns a stream of query snapshots into a stream of sorted message lists by routing each upstream
 * emission through an ObserveMessagesCollector; nothing runs until collected.
 */
package com.example.data.repository

import com.example.data.model.ChatMessage
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ObserveMessagesFlow(
    private val upstream: Flow<QuerySnapshot>
) : Flow<List<ChatMessage>> {
    override suspend fun collect(collector: FlowCollector<List<ChatMessage>>) {
        upstream.collect(ObserveMessagesCollector(collector))
    }
}
