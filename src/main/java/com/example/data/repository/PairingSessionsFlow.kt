/*
 * Turns Firestore query snapshots into DevicePairingSession lists sorted locally by createdAt,
 * newest first, and emits one full list per snapshot.
 */
package com.example.data.repository

import com.example.data.model.DevicePairingSession
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PairingSessionsFlow(private val upstream: Flow<QuerySnapshot>) : Flow<List<DevicePairingSession>> {
    override suspend fun collect(collector: FlowCollector<List<DevicePairingSession>>) {
        // Each snapshot holds the complete result set, so each emission replaces the previous list
        // rather than adding to it.
        upstream.collect { snapshot ->
            val list = snapshot.toObjects(DevicePairingSession::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
            // Local sort (newest first); missing timestamps count as 0
            val sorted = list.sortedByDescending { it.createdAt?.toDate()?.time ?: 0L }
            // emit suspends until the downstream collector has handled this list.
            collector.emit(sorted)
        }
    }
}
