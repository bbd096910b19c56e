/*
 * Maps each QuerySnapshot to a list of NotificationCenterItem and hands it to the wrapped
 * downstream collector.
 */
package com.example.data.repository

import com.example.data.model.NotificationCenterItem
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

class ObserveNotificationsMapCollector(
    private val downstream: FlowCollector<List<NotificationCenterItem>>
) : FlowCollector<QuerySnapshot> {
    /**
     * Documents that toObject turns into null are left out, so the list can be shorter than the
     * snapshot, and an empty snapshot emits an empty list.
     */
    override suspend fun emit(value: QuerySnapshot) {
        // Pending server timestamps are read as local estimates instead of null
        val list = value.documents.mapNotNull { doc ->
            doc.toObject(NotificationCenterItem::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
        }
        // Suspends until downstream has handled this list.
        downstream.emit(list)
    }
}
