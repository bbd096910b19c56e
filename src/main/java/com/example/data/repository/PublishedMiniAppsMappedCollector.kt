/*
 * Receives query snapshots, turns their documents into mini-app listings and passes the whole list
 * downstream once per snapshot.
 */
package com.example.data.repository

import com.example.data.model.MiniAppListing
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

class PublishedMiniAppsMappedCollector<T>(
    private val collector: FlowCollector<List<MiniAppListing>>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val snapshot = value as QuerySnapshot
        // Documents that map to null are skipped, and unresolved server timestamps are estimated
        // locally.
        val listings = snapshot.documents.mapNotNull { doc ->
            doc.toObject(MiniAppListing::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
        }
        collector.emit(listings)
    }
}
