/*
 * Turns Firestore query snapshots into DeviceNotification lists that are re-sorted locally by
 * creation time, newest first, and emits one full list per snapshot.
 */
package com.example.data.repository

import com.example.data.model.DeviceNotification
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps Firestore Query snapshots to DeviceNotification entities, newest first
 */
class DeviceNotificationsFlow(private val upstream: Flow<QuerySnapshot>) : Flow<List<DeviceNotification>> {
    override suspend fun collect(collector: FlowCollector<List<DeviceNotification>>) {
        // ESTIMATE gives a just-written notification a local createdAt, so it sorts near the top
        // instead of being treated as 0.
        upstream.collect { snapshot ->
            val list = snapshot.toObjects(DeviceNotification::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
            // Local sort, newest first; missing timestamps count as 0
            val sortedList = list.sortedByDescending { it.createdAt?.toDate()?.time ?: 0L }
            // The sort is stable, so equal timestamps keep their snapshot order; entries without
            // createdAt count as 0 and land after any post-1970 one.
            collector.emit(sortedList)
        }
    }
}
