/*
 * Wraps a query snapshot flow so that collecting it yields one ticket list per snapshot, already
 * in recency order.
 */
package com.example.data.repository

import com.example.data.model.SupportTicket
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Single [Flow] wrapper around a Firestore [QuerySnapshot] flow that emits a [List] of [SupportTicket]
 * sorted by the same “recency” rules as [TicketRecencyComparator].
 */
class TicketsMappedFlow(
    private val flow: Flow<QuerySnapshot>,
) : Flow<List<SupportTicket>> {
    override suspend fun collect(collector: FlowCollector<List<SupportTicket>>) {
        // Each collect call collects the upstream flow again with a fresh collector, so no state
        // is shared between collectors.
        flow.collect(TicketsMappedCollector(collector))
    }
}
