/*
 * Converts each incoming snapshot into a WhatsAppConfiguration and emits it to the wrapped
 * collector, one emission per snapshot.
 */
package com.example.data.repository

import com.example.data.model.WhatsAppConfiguration
import com.google.firebase.firestore.DocumentSnapshot
import kotlinx.coroutines.flow.FlowCollector

class WhatsAppConfigMappingCollector(
    private val downstream: FlowCollector<WhatsAppConfiguration?>,
) : FlowCollector<DocumentSnapshot> {
    override suspend fun emit(value: DocumentSnapshot) {
        // A nonexistent document maps to null, which is emitted rather than skipped, and pending
        // server timestamps read as local estimates.
        downstream.emit(
            value.toObject(
                WhatsAppConfiguration::class.java,
                DocumentSnapshot.ServerTimestampBehavior.ESTIMATE,
            )
        )
    }
}
