/*
 * Wraps a Flow of Firestore query snapshots so that collectors receive WebhookConfiguration lists
 * instead. The upstream is collected only when downstream collection starts, and again on every
 * new collect.
 */
package com.example.data.repository

import com.example.data.model.WebhookConfiguration
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DeveloperEcosystemRepositoryObserveWebhooksMap(private val thisUnsafeTransform: Flow<QuerySnapshot>) : Flow<List<WebhookConfiguration>> {
    override suspend fun collect(collector: FlowCollector<List<WebhookConfiguration>>) {
        thisUnsafeTransform.collect(DeveloperEcosystemRepositoryObserveWebhooksMapCollector(collector))
    }
}
