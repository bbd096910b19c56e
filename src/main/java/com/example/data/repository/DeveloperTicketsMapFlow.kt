/*
 * Converts a flow of Firestore query snapshots into a flow of developer support ticket lists.
 */
package com.example.data.repository

class DeveloperTicketsMapFlow(private val flow: kotlinx.coroutines.flow.Flow<com.google.firebase.firestore.QuerySnapshot>) : kotlinx.coroutines.flow.Flow<List<com.example.data.model.DeveloperSupportTicket>> {

    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<List<com.example.data.model.DeveloperSupportTicket>>) {
        // Each collection restarts the upstream flow with a fresh wrapping collector.
        flow.collect(DeveloperTicketsMapCollector(collector))
    }
}
