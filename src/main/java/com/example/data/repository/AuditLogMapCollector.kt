/*
 * Converts each incoming query snapshot into AdminAuditLog objects and passes them to the wrapped
 * collector ordered newest first.
 */
package com.example.data.repository

import com.example.data.model.AdminAuditLog
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

class AuditLogMapCollector(private val downstream: FlowCollector<List<AdminAuditLog>>) :
    FlowCollector<QuerySnapshot> {

    /**
     * An empty snapshot yields an empty list, and logs whose createdAt is null sort as time 0, so
     * they land last.
     */
    override suspend fun emit(value: QuerySnapshot) {
        val snapshot = value
        // ESTIMATE fills pending server timestamps with a local estimate rather than null, so
        // just-written logs still sort near the top.
        val logs = snapshot.toObjects(
            AdminAuditLog::class.java,
            DocumentSnapshot.ServerTimestampBehavior.ESTIMATE
        )
        // Sort descending by date
        downstream.emit(logs.sortedByDescending { it.createdAt?.toDate()?.time ?: 0L })
    }
}
