/*
 * Maps each Firestore query snapshot to internal notes, newest first, and forwards the list to the
 * downstream collector.
 */
package com.example.data.repository

import com.example.data.model.SupportInternalNote
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

class InternalNotesMapCollector(
    private val downstream: FlowCollector<List<SupportInternalNote>>
) : FlowCollector<QuerySnapshot> {
    override suspend fun emit(value: QuerySnapshot) {
        // A note with no createdAt counts as time 0, so it sorts after every dated note.
        downstream.emit(
            value.toObjects(
                SupportInternalNote::class.java,
                DocumentSnapshot.ServerTimestampBehavior.ESTIMATE
            ).sortedByDescending { it.createdAt?.toDate()?.time ?: 0L }
        )
    }
}
