/*
 * Converts each incoming QuerySnapshot into a list of BusinessOrder and forwards it downstream.
 */
package com.example.data.repository

import com.example.data.model.BusinessOrder
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

class ObserveMyStoreOrdersMapCollector(
    private val downstream: FlowCollector<List<BusinessOrder>>
) : FlowCollector<QuerySnapshot> {
    /**
     * mapNotNull drops documents that toObject maps to null, and an empty snapshot still emits an
     * empty list.
     */
    override suspend fun emit(value: QuerySnapshot) {
        // Pending server timestamps are read as local estimates instead of null
        val orders = value.documents.mapNotNull { doc ->
            doc.toObject(BusinessOrder::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
        }
        // Emits once per snapshot, in arrival order.
        downstream.emit(orders)
    }
}
