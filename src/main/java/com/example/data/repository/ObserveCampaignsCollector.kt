/*
 * Decodes each query snapshot into campaign objects and forwards one list per snapshot to the
 * wrapped downstream collector.
 */
package com.example.data.repository

import com.example.data.model.BusinessCampaign
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

class ObserveCampaignsCollector(
    private val downstream: FlowCollector<List<BusinessCampaign>>
) : FlowCollector<QuerySnapshot> {
    override suspend fun emit(value: QuerySnapshot) {
        // ESTIMATE fills server timestamps that are still pending with a local estimate instead of
        // null, and mapNotNull drops documents that decode to null.
        val list = value.documents.mapNotNull { d ->
            d.toObject(BusinessCampaign::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
        }
        // Emits even when the list is empty, so a query with no matches still yields an empty
        // list.
        downstream.emit(list)
    }
}
