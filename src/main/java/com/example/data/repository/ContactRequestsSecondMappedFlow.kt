/*
 * Emits one list of contact requests for every query snapshot that the wrapped flow delivers.
 * Documents keep the order the query returned.
 */
package com.example.data.repository

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ContactRequestsSecondMappedFlow(private val flow: Flow<QuerySnapshot>) : Flow<List<com.example.data.model.ContactRequest>> {
    override suspend fun collect(collector: FlowCollector<List<com.example.data.model.ContactRequest>>) {
        flow.collect { snapshot ->
            val list = snapshot.toObjects(com.example.data.model.ContactRequest::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
            collector.emit(list)
        }
    }
}
