/*
 * Converts each query snapshot into DeviceSession objects and emits them downstream unsorted, in
 * query order.
 */
package com.example.data.repository

import com.example.data.model.DeviceSession
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

class DeviceSessionsCollector(
    private val downstream: FlowCollector<List<DeviceSession>>,
) : FlowCollector<QuerySnapshot?> {
    override suspend fun emit(value: QuerySnapshot?) {
        // A null snapshot throws, and unresolved server timestamps are filled with local
        // estimates.
        val sessions = value!!.toObjects(
            DeviceSession::class.java,
            DocumentSnapshot.ServerTimestampBehavior.ESTIMATE,
        )
        downstream.emit(sessions)
    }
}
