/*
 * Decodes each query snapshot into SupportTicket objects, orders them with the most recent
 * activity first, and emits the list downstream.
 */
package com.example.data.repository

import com.example.data.model.SupportTicket
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

class TicketsMappedCollector<T>(
    private val collector: FlowCollector<List<SupportTicket>>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // ESTIMATE replaces pending server timestamps with local estimates rather than null before
        // the recency sort.
        val items = (value as QuerySnapshot)
            .toObjects(SupportTicket::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
            .sortedWith(TicketRecencyComparator())
        collector.emit(items)
    }
}
