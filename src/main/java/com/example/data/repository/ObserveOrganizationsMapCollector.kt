/*
 * Turns every QuerySnapshot into a list of OrganizationWorkspace and passes it on, one list per
 * snapshot.
 */
package com.example.data.repository

import com.example.data.model.OrganizationWorkspace
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

class ObserveOrganizationsMapCollector(
    private val downstream: FlowCollector<List<OrganizationWorkspace>>
) : FlowCollector<QuerySnapshot> {
    /**
     * mapNotNull skips documents that toObject maps to null, and an empty snapshot still produces
     * an empty list.
     */
    override suspend fun emit(value: QuerySnapshot) {
        // Pending server timestamps are read as local estimates instead of null
        val list = value.documents.mapNotNull { doc ->
            doc.toObject(OrganizationWorkspace::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
        }
        // Returns only after downstream takes the list, so snapshots are handled one at a time.
        downstream.emit(list)
    }
}
