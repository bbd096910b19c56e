/*
 * Decodes each query snapshot into DeveloperApplication objects and emits one fresh list per
 * snapshot, which this class does not keep afterwards.
 */
package com.example.data.repository

import com.example.data.model.DeveloperApplication
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

class AllAppsForAdminCollector<T>(private val downstream: FlowCollector<List<DeveloperApplication>>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // A value that is not a QuerySnapshot throws ClassCastException here.
        val snapshot = value as QuerySnapshot
        val apps = ArrayList<DeveloperApplication>()
        for (doc in snapshot.documents) {
            // Pending server timestamps are estimated locally, and null results are skipped, so
            // the list can be shorter than the document count.
            val app = doc.toObject(DeveloperApplication::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
            if (app != null) {
                apps.add(app)
            }
        }
        downstream.emit(apps)
    }
}
