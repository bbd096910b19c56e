/*
 * Turns a flow of Firestore query snapshots into a flow of product lists by wrapping each
 * downstream collector in a decoding collector.
 */
package com.example.data.repository

import com.example.data.model.BusinessProduct
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ObserveCatalogProductsFlow(
    private val source: Flow<QuerySnapshot>
) : Flow<List<BusinessProduct>> {
    override suspend fun collect(collector: FlowCollector<List<BusinessProduct>>) {
        // Each call to collect starts a fresh collection of the source, so every subscriber gets
        // its own stream.
        source.collect(ObserveCatalogProductsCollector(collector))
    }
}
