/*
 * Converts each Firestore query snapshot into support agent records and emits the list downstream,
 * once per snapshot.
 */
package com.example.data.repository

import com.example.data.model.SupportAgentRecord
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

class SupportAgentsMapCollector(
    private val downstream: FlowCollector<List<SupportAgentRecord>>
) : FlowCollector<QuerySnapshot> {
    override suspend fun emit(value: QuerySnapshot) {
        // No sorting is applied, so records keep the order the snapshot returns them in.
        downstream.emit(
            value.toObjects(
                SupportAgentRecord::class.java,
                DocumentSnapshot.ServerTimestampBehavior.ESTIMATE
            )
        )
    }
}
