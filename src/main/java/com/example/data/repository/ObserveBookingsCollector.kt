/*
 * Converts every query snapshot into a list of bookings and emits that list downstream, one list
 * per snapshot.
 */
package com.example.data.repository

import com.example.data.model.BusinessBooking
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

class ObserveBookingsCollector(
    private val downstream: FlowCollector<List<BusinessBooking>>
) : FlowCollector<QuerySnapshot> {
    override suspend fun emit(value: QuerySnapshot) {
        // Null results from toObject are skipped, and an empty snapshot still emits an empty list;
        // unset server timestamps read as local estimates rather than null.
        downstream.emit(
            value.documents.mapNotNull { doc ->
                doc.toObject(
                    BusinessBooking::class.java,
                    DocumentSnapshot.ServerTimestampBehavior.ESTIMATE
                )
            }
        )
    }
}
