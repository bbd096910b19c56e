/*
 * Maps each Firestore snapshot to SyncEvent objects, with estimated server timestamps. It sorts
 * them by versionEpochMs and emits the sorted list downstream.
 */
package com.example.data.repository

import com.example.data.model.SyncEvent
import com.google.firebase.firestore.DocumentSnapshot
import kotlinx.coroutines.flow.FlowCollector

internal class SyncEventsFlowCollector<T>(
    private val downstream: FlowCollector<List<SyncEvent>>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val snap = value as com.google.firebase.firestore.QuerySnapshot
        // Newest version first
        val list =
            snap.toObjects(SyncEvent::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
                .sortedByDescending { it.versionEpochMs }
        // Every snapshot yields a whole new list: versions 5, 9 and 7 are emitted as 9, 7, 5.
        downstream.emit(list)
    }
}
