/*
 * Converts each query snapshot into ChatRoom objects and passes them downstream newest first, one
 * freshly sorted list per snapshot.
 */
package com.example.data.repository

import com.example.data.model.ChatRoom
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

class ObserveMyChatsCollector(
    private val downstream: FlowCollector<List<ChatRoom>>
) : FlowCollector<QuerySnapshot> {
    override suspend fun emit(value: QuerySnapshot) {
        // ESTIMATE gives still-pending server timestamps a local estimate instead of null, so
        // just-created chats sort by time.
        val chats = value.toObjects(ChatRoom::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
        downstream.emit(chats.sortedWith(ObserveMyChatsByCreatedAtDescComparator()))
    }
}
