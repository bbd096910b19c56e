/*
 * Turns a flow of Firestore query snapshots into a flow of AdminAuditLog lists, emitting one
 * sorted list per snapshot.
 */
package com.example.data.repository

import com.example.data.model.AdminAuditLog
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AuditLogMapFlow(private val upstream: Flow<QuerySnapshot>) : Flow<List<AdminAuditLog>> {
    override suspend fun collect(collector: FlowCollector<List<AdminAuditLog>>) {
        // Each collect call starts its own upstream collection, wrapped so every snapshot is
        // mapped before reaching the caller.
        upstream.collect(AuditLogMapCollector(collector))
    }
}
