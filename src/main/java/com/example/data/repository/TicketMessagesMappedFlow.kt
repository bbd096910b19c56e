/*
 * Wraps a Firestore query snapshot flow so that every snapshot reaches the collector as a decoded,
 * time-ordered list of messages.
 */
package com.example.data.repository

import com.example.data.model.SupportTicketMessage
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TicketMessagesMappedFlow(
    private val flow: Flow<QuerySnapshot>,
) : Flow<List<SupportTicketMessage>> {
    override suspend fun collect(collector: FlowCollector<List<SupportTicketMessage>>) {
        // Each collect call collects the upstream flow again through a new mapping collector.
        flow.collect(TicketMessagesMappedCollector(collector))
    }
}
