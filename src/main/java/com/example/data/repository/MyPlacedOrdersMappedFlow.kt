/*
 * Turns a stream of Firestore query snapshots into a stream of BusinessOrder lists by wrapping
 * each downstream collector in a mapping collector.
 */
package com.example.data.repository

import com.example.data.model.BusinessOrder
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MyPlacedOrdersMappedFlow(private val source: Flow<QuerySnapshot>) : Flow<List<BusinessOrder>> {
    override suspend fun collect(collector: FlowCollector<List<BusinessOrder>>) {
        // Every collect call subscribes to the source again.
        source.collect(MyPlacedOrdersMappedCollector(collector))
    }
}
