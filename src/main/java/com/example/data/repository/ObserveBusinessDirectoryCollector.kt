/*
 * Converts every query snapshot into a list of business accounts and emits that list downstream,
 * one list per snapshot.
 */
package com.example.data.repository

import com.example.data.model.BusinessAccount
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

class ObserveBusinessDirectoryCollector(
    private val downstream: FlowCollector<List<BusinessAccount>>
) : FlowCollector<QuerySnapshot> {
    override suspend fun emit(value: QuerySnapshot) {
        // Null results from toObject are dropped, and an empty snapshot still emits an empty list;
        // pending server timestamps come back as local estimates rather than null.
        downstream.emit(
            value.documents.mapNotNull { doc ->
                doc.toObject(
                    BusinessAccount::class.java,
                    DocumentSnapshot.ServerTimestampBehavior.ESTIMATE
                )
            }
        )
    }
}
