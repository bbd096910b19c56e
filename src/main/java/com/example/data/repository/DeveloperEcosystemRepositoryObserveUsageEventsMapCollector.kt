/*
 * Turns each query snapshot into a list of DeveloperUsageEvent and passes it downstream, so one
 * list goes out per snapshot.
 */
package com.example.data.repository

import com.example.data.model.DeveloperUsageEvent
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

class DeveloperEcosystemRepositoryObserveUsageEventsMapCollector(private val thisUnsafeFlow: FlowCollector<List<DeveloperUsageEvent>>) : FlowCollector<QuerySnapshot> {
    override suspend fun emit(value: QuerySnapshot) {
        // Pending server timestamps are read as local estimates.
        val cloudEvent = value.documents.mapNotNull { doc ->
                    doc.toObject(DeveloperUsageEvent::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
                }
        // Sends the whole result set each time, so an empty query gives an empty list. Documents
        // that convert to null are dropped, and a conversion exception escapes emit.
        thisUnsafeFlow.emit(cloudEvent)
    }
}
