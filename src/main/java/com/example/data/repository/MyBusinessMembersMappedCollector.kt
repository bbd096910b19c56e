/*
 * Maps each Firestore query snapshot to a list of BusinessMember objects and passes exactly one
 * list downstream per snapshot.
 */
package com.example.data.repository

import com.example.data.model.BusinessMember
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

class MyBusinessMembersMappedCollector(
    private val downstream: FlowCollector<List<BusinessMember>>
) : FlowCollector<QuerySnapshot> {
    override suspend fun emit(value: QuerySnapshot) {
        // Documents for which toObject gives null are dropped, and pending server timestamps read
        // as local estimates instead of null.
        val members = value.documents.mapNotNull { doc -> 
            doc.toObject(BusinessMember::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE) 
        }
        // A snapshot with no documents still emits an empty list.
        downstream.emit(members)
    }
}
