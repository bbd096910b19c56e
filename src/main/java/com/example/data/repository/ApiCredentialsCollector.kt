/*
 * Decodes every query snapshot into DeveloperApiCredential objects and passes one new list per
 * snapshot downstream.
 */
package com.example.data.repository

import com.example.data.model.DeveloperApiCredential
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

class ApiCredentialsCollector<T>(private val downstream: FlowCollector<List<DeveloperApiCredential>>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Any value that is not a QuerySnapshot throws ClassCastException.
        val snapshot = value as QuerySnapshot
        val keys = ArrayList<DeveloperApiCredential>()
        for (doc in snapshot.documents) {
            // ESTIMATE fills pending server timestamps with a local estimate, and documents that
            // decode to null are left out.
            val key = doc.toObject(DeveloperApiCredential::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
            if (key != null) {
                keys.add(key)
            }
        }
        // A snapshot with no documents still emits an empty list.
        downstream.emit(keys)
    }
}
