/*
 * Adapts Firestore query snapshots into lists of SyncEvent. Each collection hands the conversion
 * of every snapshot to SyncEventsFlowCollector.
 */
package com.example.data.repository

import com.example.data.model.SyncEvent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SyncEventsFlow(
    private val source: kotlinx.coroutines.flow.Flow<com.google.firebase.firestore.QuerySnapshot>,
) : Flow<List<SyncEvent>> {
    override suspend fun collect(collector: FlowCollector<List<SyncEvent>>) {
        source.collect(SyncEventsFlowCollector(collector))
    }
}
