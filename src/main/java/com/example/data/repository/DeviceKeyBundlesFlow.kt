/*
 * Turns a stream of Firestore query snapshots into a stream of DeviceKeyBundle lists, with one
 * full list per snapshot, kept in the query's own order.
 */
package com.example.data.repository

import com.example.data.model.DeviceKeyBundle
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps Firestore Query snapshots to DeviceKeyBundle entities
 */
class DeviceKeyBundlesFlow(private val upstream: Flow<QuerySnapshot>) : Flow<List<DeviceKeyBundle>> {
    override suspend fun collect(collector: FlowCollector<List<DeviceKeyBundle>>) {
        // The upstream is collected only while this flow is collected, and pending server
        // timestamps get local estimates instead of null.
        upstream.collect { snapshot ->
            val bundles = snapshot.toObjects(DeviceKeyBundle::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
            collector.emit(bundles)
        }
    }
}
