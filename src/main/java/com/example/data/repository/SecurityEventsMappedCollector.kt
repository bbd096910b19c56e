/*
 * Converts each query snapshot to a list of security events and emits it to the wrapped collector,
 * keeping the order of the snapshots.
 */
package com.example.data.repository

import com.example.data.model.DeveloperSecurityEvent
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

class SecurityEventsMappedCollector<T>(
    private val collector: FlowCollector<List<DeveloperSecurityEvent>>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Any value that is not a QuerySnapshot makes this cast throw ClassCastException.
        val snapshot = value as QuerySnapshot
        val events = snapshot.documents.mapNotNull { doc ->
            doc.toObject(DeveloperSecurityEvent::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
        }
        collector.emit(events)
    }
}
