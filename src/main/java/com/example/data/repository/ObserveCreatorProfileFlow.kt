/*
 * Turns a flow of single-document Firestore snapshots into a flow of nullable creator profiles by
 * wrapping each collector.
 */
package com.example.data.repository

import com.example.data.model.CreatorProfile
import com.google.firebase.firestore.DocumentSnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ObserveCreatorProfileFlow(
    private val source: Flow<DocumentSnapshot>
) : Flow<CreatorProfile?> {
    override suspend fun collect(collector: FlowCollector<CreatorProfile?>) {
        // Each call to collect starts a fresh collection of the source.
        source.collect(ObserveCreatorProfileCollector(collector))
    }
}
