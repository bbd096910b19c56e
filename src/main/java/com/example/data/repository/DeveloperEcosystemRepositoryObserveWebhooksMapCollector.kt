/*
 * Maps each webhook query snapshot to a WebhookConfiguration list and emits it downstream in the
 * upstream order, one list per snapshot.
 */
package com.example.data.repository

import com.example.data.model.WebhookConfiguration
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

class DeveloperEcosystemRepositoryObserveWebhooksMapCollector(private val thisUnsafeFlow: FlowCollector<List<WebhookConfiguration>>) : FlowCollector<QuerySnapshot> {
    override suspend fun emit(value: QuerySnapshot) {
        // Pending server timestamps are read as local estimates.
        val cloudEvent = value.documents.mapNotNull { doc ->
                    doc.toObject(WebhookConfiguration::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
                }
        // Every emission carries the complete result set, so an empty query yields an empty list.
        // Documents mapped to null are left out, and an exception thrown during mapping ends the
        // collection.
        thisUnsafeFlow.emit(cloudEvent)
    }
}
