/*
 * Turns a stream of query snapshots into a stream of sorted call lists by routing each upstream
 * emission through an ObserveCallsCollector; nothing runs until collected.
 */
package com.example.data.repository

import com.example.data.model.CallSession
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ObserveCallsFlow(
    private val upstream: Flow<QuerySnapshot>
) : Flow<List<CallSession>> {
    override suspend fun collect(collector: FlowCollector<List<CallSession>>) {
        upstream.collect(ObserveCallsCollector(collector))
    }
}
