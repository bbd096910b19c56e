/*
 * Exposes lists of BusinessOrder by collecting the snapshot source through
 * ObserveMyStoreOrdersMapCollector, which converts each snapshot.
 */
package com.example.data.repository

import com.example.data.model.BusinessOrder
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Transforms the raw QuerySnapshot into a List<BusinessOrder>.
 */
class ObserveMyStoreOrdersMap(private val sourceFlow: Flow<QuerySnapshot>) : Flow<List<BusinessOrder>> {
    override suspend fun collect(collector: FlowCollector<List<BusinessOrder>>) {
        // Each collector gets its own wrapper and its own collection of sourceFlow.
        sourceFlow.collect(ObserveMyStoreOrdersMapCollector(collector))
    }
}
