/*
 * Turns a flow of Firestore query snapshots into a flow of AuthSecurityEvent lists by wrapping
 * each downstream collector in a mapping collector.
 */
package com.example.data.repository

import com.example.data.model.AuthSecurityEvent
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AuthSecurityEventMapFlow(private val upstream: Flow<QuerySnapshot>) : Flow<List<AuthSecurityEvent>> {
    override suspend fun collect(collector: FlowCollector<List<AuthSecurityEvent>>) {
        // Every snapshot from upstream passes through AuthSecurityEventMapCollector before the
        // caller sees it.
        upstream.collect(AuthSecurityEventMapCollector(collector))
    }
}
