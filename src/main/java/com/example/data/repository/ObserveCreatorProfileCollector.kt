/*
 * Decodes each document snapshot into a creator profile and forwards it downstream, one value per
 * snapshot.
 */
package com.example.data.repository

import com.example.data.model.CreatorProfile
import com.google.firebase.firestore.DocumentSnapshot
import kotlinx.coroutines.flow.FlowCollector

class ObserveCreatorProfileCollector(
    private val downstream: FlowCollector<CreatorProfile?>
) : FlowCollector<DocumentSnapshot> {
    override suspend fun emit(value: DocumentSnapshot) {
        // A missing document decodes to null and is still emitted, and ESTIMATE fills pending
        // server timestamps with a local estimate.
        downstream.emit(value.toObject(CreatorProfile::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE))
    }
}
