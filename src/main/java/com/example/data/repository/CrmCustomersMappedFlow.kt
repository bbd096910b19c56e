/*
 * Turns a stream of Firestore query snapshots into a stream of BusinessCustomer lists by wrapping
 * each downstream collector in a mapping collector.
 */
package com.example.data.repository

import com.example.data.model.BusinessCustomer
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CrmCustomersMappedFlow(private val source: Flow<QuerySnapshot>) : Flow<List<BusinessCustomer>> {
    override suspend fun collect(collector: FlowCollector<List<BusinessCustomer>>) {
        // Every collect call subscribes to the source again.
        source.collect(CrmCustomersMappedCollector(collector))
    }
}
