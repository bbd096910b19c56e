/*
 * Turns a stream of Firestore query snapshots into a stream of booking lists, converting each
 * snapshot as it arrives.
 */
package com.example.data.repository

import com.example.data.model.BusinessBooking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import com.google.firebase.firestore.QuerySnapshot

class ObserveBookingsFlow(
    private val source: Flow<QuerySnapshot>
) : Flow<List<BusinessBooking>> {
    override suspend fun collect(
        collector: FlowCollector<List<BusinessBooking>>
    ) {
        // Each collect call collects source again with a new converting collector, so no work
        // happens before collection.
        source.collect(ObserveBookingsCollector(collector))
    }
}
