/*
 * Maps each query snapshot to ModerationActionRecord objects and forwards them, newest first, to
 * the wrapped collector, one list per snapshot.
 */
package com.example.data.repository

import com.example.data.model.ModerationActionRecord
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

class ModerationActionMapCollector(private val downstream: FlowCollector<List<ModerationActionRecord>>) :
    FlowCollector<QuerySnapshot> {

    override suspend fun emit(value: QuerySnapshot) {
        val snapshot = value
        // ESTIMATE gives pending server timestamps a local estimate, so new records are not
        // treated as undated.
        val records = snapshot.toObjects(
            ModerationActionRecord::class.java,
            DocumentSnapshot.ServerTimestampBehavior.ESTIMATE
        )
        // Sort descending by date
        val sortedRecords = records.sortedByDescending { it.createdAt?.toDate()?.time ?: 0L }
        // Records lacking createdAt sort as 0 and go last; an empty snapshot still emits an empty
        // list.
        downstream.emit(sortedRecords)
    }
}
