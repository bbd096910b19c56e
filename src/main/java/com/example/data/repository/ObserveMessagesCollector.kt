/*
 * Converts each query snapshot into ChatMessage objects and passes them downstream oldest first,
 * one freshly sorted list per snapshot.
 */
package com.example.data.repository

import com.example.data.model.ChatMessage
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

class ObserveMessagesCollector(
    private val downstream: FlowCollector<List<ChatMessage>>
) : FlowCollector<QuerySnapshot> {
    override suspend fun emit(value: QuerySnapshot) {
        // ESTIMATE gives still-pending server timestamps a local estimate instead of null, so
        // just-written messages sort by time.
        val messages = value.toObjects(ChatMessage::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
        downstream.emit(messages.sortedWith(ObserveMessagesByCreatedAtComparator()))
    }
}
