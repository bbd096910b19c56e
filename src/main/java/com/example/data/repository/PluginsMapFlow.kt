/*
 * Wraps a Flow of query snapshots so each collection sends every snapshot through
 * PluginsMapCollector, yielding one PluginListing list per snapshot.
 */
package com.example.data.repository

import com.example.data.model.PluginListing
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PluginsMapFlow(private val flow: Flow<QuerySnapshot>) : Flow<List<PluginListing>> {
    override suspend fun collect(collector: FlowCollector<List<PluginListing>>) {
        flow.collect(PluginsMapCollector(collector))
    }
}
