/*
 * Turns a stream of query snapshots into a stream of sorted chat lists by routing each upstream
 * emission through an ObserveMyChatsCollector; nothing runs until collected.
 */
package com.example.data.repository

import com.example.data.model.ChatRoom
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ObserveMyChatsFlow(
    private val upstream: Flow<QuerySnapshot>
) : Flow<List<ChatRoom>> {
    override suspend fun collect(collector: FlowCollector<List<ChatRoom>>) {
        upstream.collect(ObserveMyChatsCollector(collector))
    }
}
