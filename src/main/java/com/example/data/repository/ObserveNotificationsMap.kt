/*
 * Exposes lists of NotificationCenterItem by routing every snapshot from sourceFlow through
 * ObserveNotificationsMapCollector before it reaches the caller's collector.
 */
package com.example.data.repository

import com.example.data.model.NotificationCenterItem
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Transforms the raw QuerySnapshot into a List<NotificationCenterItem>.
 */
class ObserveNotificationsMap(private val sourceFlow: Flow<QuerySnapshot>) : Flow<List<NotificationCenterItem>> {
    override suspend fun collect(collector: FlowCollector<List<NotificationCenterItem>>) {
        // A new wrapper is built per collect call, so separate collectors share no state.
        sourceFlow.collect(ObserveNotificationsMapCollector(collector))
    }
}
