/*
 * Converts a flow of Firestore query snapshots into a flow of MiniAppListing lists.
 */
package com.example.data.repository

class MiniAppsMapFlow(private val flow: kotlinx.coroutines.flow.Flow<com.google.firebase.firestore.QuerySnapshot>) : kotlinx.coroutines.flow.Flow<List<com.example.data.model.MiniAppListing>> {

    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<List<com.example.data.model.MiniAppListing>>) {
        // Each collection restarts the upstream flow with a fresh wrapping collector.
        flow.collect(MiniAppsMapCollector(collector))
    }
}
