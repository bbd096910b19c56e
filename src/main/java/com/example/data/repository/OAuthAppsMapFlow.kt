/*
 * Wraps a Flow of query snapshots so each collection sends every snapshot through
 * OAuthAppsMapCollector, yielding one OAuthApplication list per snapshot.
 */
package com.example.data.repository

import com.example.data.model.OAuthApplication
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class OAuthAppsMapFlow(private val flow: Flow<QuerySnapshot>) : Flow<List<OAuthApplication>> {
    override suspend fun collect(collector: FlowCollector<List<OAuthApplication>>) {
        flow.collect(OAuthAppsMapCollector(collector))
    }
}
