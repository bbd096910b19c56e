/*
 * Maps each query snapshot to AuthSecurityEvent objects, sorts them newest first, and forwards the
 * list to the wrapped collector.
 */
package com.example.data.repository

import com.example.data.model.AuthSecurityEvent
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

class AuthSecurityEventMapCollector(private val downstream: FlowCollector<List<AuthSecurityEvent>>) :
    FlowCollector<QuerySnapshot> {

    override suspend fun emit(value: QuerySnapshot) {
        val snapshot = value
        // With ESTIMATE, unconfirmed server timestamps read as a local estimate instead of null,
        // keeping fresh events at the top.
        val events = snapshot.toObjects(
            AuthSecurityEvent::class.java,
            DocumentSnapshot.ServerTimestampBehavior.ESTIMATE
        )
        // Sort descending by date
        val sortedEvents = events.sortedByDescending { it.createdAt?.toDate()?.time ?: 0L }
        // Events without createdAt count as 0, so an event at 1000 ms precedes one with none.
        downstream.emit(sortedEvents)
    }
}
