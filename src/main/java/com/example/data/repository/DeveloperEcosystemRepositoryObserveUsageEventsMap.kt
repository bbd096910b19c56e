/*
 * Adapts a stream of Firestore query snapshots into a stream of DeveloperUsageEvent lists. Nothing
 * runs until collect is called, and each collection subscribes to the upstream again through its
 * own converting collector.
 */
package com.example.data.repository

import com.example.data.model.DeveloperUsageEvent
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DeveloperEcosystemRepositoryObserveUsageEventsMap(private val thisUnsafeTransform: Flow<QuerySnapshot>) : Flow<List<DeveloperUsageEvent>> {
    override suspend fun collect(collector: FlowCollector<List<DeveloperUsageEvent>>) {
        thisUnsafeTransform.collect(DeveloperEcosystemRepositoryObserveUsageEventsMapCollector(collector))
    }
}
