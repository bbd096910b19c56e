/*
 * Maps each Firestore query snapshot from the wrapped flow to a list of contact requests. The list
 * keeps the query's own document order with no re-sorting.
 */
package com.example.data.repository

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ContactRequestsMappedFlow(private val flow: Flow<QuerySnapshot>) : Flow<List<com.example.data.model.ContactRequest>> {
    override suspend fun collect(collector: FlowCollector<List<com.example.data.model.ContactRequest>>) {
        flow.collect { snapshot ->
            val list = snapshot.toObjects(com.example.data.model.ContactRequest::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
            collector.emit(list)
        }
    }
}
