/*
 * Maps each Firestore query snapshot to a list of BusinessCustomer objects and passes exactly one
 * list downstream per snapshot.
 */
package com.example.data.repository

import com.example.data.model.BusinessCustomer
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

class CrmCustomersMappedCollector(
    private val downstream: FlowCollector<List<BusinessCustomer>>
) : FlowCollector<QuerySnapshot> {
    override suspend fun emit(value: QuerySnapshot) {
        // Documents for which toObject gives null are dropped, and pending server timestamps read
        // as local estimates instead of null.
        val customers = value.documents.mapNotNull { doc -> 
            doc.toObject(BusinessCustomer::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE) 
        }
        // A snapshot with no documents still emits an empty list.
        downstream.emit(customers)
    }
}
