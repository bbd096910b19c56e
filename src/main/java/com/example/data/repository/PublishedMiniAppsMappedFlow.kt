/*
 * Wraps a Firestore snapshot stream so that collectors receive lists of mini-app listings; mapping
 * happens only while a collector is collecting.
 */
package com.example.data.repository

import com.example.data.model.MiniAppListing
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PublishedMiniAppsMappedFlow(
    private val flow: Flow<QuerySnapshot>
) : Flow<List<MiniAppListing>> {
    override suspend fun collect(collector: FlowCollector<List<MiniAppListing>>) {
        flow.collect(PublishedMiniAppsMappedCollector(collector))
    }
}
