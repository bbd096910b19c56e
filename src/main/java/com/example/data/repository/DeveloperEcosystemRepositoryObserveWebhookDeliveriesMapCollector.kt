/*
 * Converts every snapshot from a webhook delivery query into a WebhookDeliveryEvent list and
 * forwards it, one emission per snapshot, in the upstream order.
 */
package com.example.data.repository

import com.example.data.model.WebhookDeliveryEvent
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

class DeveloperEcosystemRepositoryObserveWebhookDeliveriesMapCollector(private val thisUnsafeFlow: FlowCollector<List<WebhookDeliveryEvent>>) : FlowCollector<QuerySnapshot> {
    override suspend fun emit(value: QuerySnapshot) {
        // Pending server timestamps are read as local estimates.
        val cloudEvent = value.documents.mapNotNull { doc ->
                    doc.toObject(WebhookDeliveryEvent::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
                }
        // The list always holds the full current result set and never a diff. No documents gives
        // an empty list, and null conversions are skipped, so the list can be shorter than the
        // snapshot.
        thisUnsafeFlow.emit(cloudEvent)
    }
}
