/*
 * Turns each query snapshot into one message list, sorted oldest first, and emits it downstream.
 */
package com.example.data.repository

import com.example.data.model.SupportTicketMessage
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

class TicketMessagesMappedCollector<T>(
    private val collector: FlowCollector<List<SupportTicketMessage>>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // ESTIMATE gives pending server timestamps a local estimate instead of null, so a message
        // that was just written sorts by time rather than last.
        val items = (value as QuerySnapshot)
            .toObjects(
                SupportTicketMessage::class.java,
                DocumentSnapshot.ServerTimestampBehavior.ESTIMATE,
            )
            .sortedWith(TicketMessageCreatedComparator())
        collector.emit(items)
    }
}
