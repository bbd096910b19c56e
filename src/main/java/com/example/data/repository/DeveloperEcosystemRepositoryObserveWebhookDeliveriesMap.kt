/*
 * Maps a Flow of Firestore query snapshots to a Flow of WebhookDeliveryEvent lists. Each collect
 * call starts a fresh upstream collection and wraps the downstream collector in the converting
 * collector.
 */
package com.example.data.repository

import com.example.data.model.WebhookDeliveryEvent
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DeveloperEcosystemRepositoryObserveWebhookDeliveriesMap(private val thisUnsafeTransform: Flow<QuerySnapshot>) : Flow<List<WebhookDeliveryEvent>> {
    override suspend fun collect(collector: FlowCollector<List<WebhookDeliveryEvent>>) {
        thisUnsafeTransform.collect(DeveloperEcosystemRepositoryObserveWebhookDeliveriesMapCollector(collector))
    }
}
