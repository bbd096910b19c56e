/*
 * Decodes each query snapshot into product objects and forwards one list per snapshot to the
 * wrapped downstream collector.
 */
package com.example.data.repository

import com.example.data.model.BusinessProduct
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

class ObserveCatalogProductsCollector(
    private val downstream: FlowCollector<List<BusinessProduct>>
) : FlowCollector<QuerySnapshot> {
    override suspend fun emit(value: QuerySnapshot) {
        // ESTIMATE fills pending server timestamps with a local estimate rather than null, and
        // mapNotNull drops documents that decode to null.
        val list = value.documents.mapNotNull { d ->
            d.toObject(BusinessProduct::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
        }
        // Emits even when the list is empty, so an empty catalog still reaches the collector as an
        // empty list.
        downstream.emit(list)
    }
}
