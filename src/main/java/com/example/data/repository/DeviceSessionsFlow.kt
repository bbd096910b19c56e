/*
 * Adapts a snapshot flow into a flow of device session lists, and each collect starts a fresh
 * upstream collection.
 */
package com.example.data.repository

import com.example.data.model.DeviceSession
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DeviceSessionsFlow(
    private val upstream: Flow<QuerySnapshot?>,
) : Flow<List<DeviceSession>> {
    override suspend fun collect(collector: FlowCollector<List<DeviceSession>>) {
        // DeviceSessionsCollector converts each snapshot and forwards it to collector.
        upstream.collect(DeviceSessionsCollector(collector))
    }
}
