/*
 * Routes every downstream collector through ActiveDirectoryBotsCollector, so the decoding runs
 * inside the upstream collection.
 */
package com.example.data.repository

import com.example.data.model.BotProfile
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each Firestore query snapshot of the upstream flow to a list of bot profiles.
 */
class ActiveDirectoryBotsFlow(private val upstream: Flow<QuerySnapshot>) : Flow<List<BotProfile>> {
    override suspend fun collect(collector: FlowCollector<List<BotProfile>>) {
        // Each collect starts its own upstream collection, and no snapshot is shared or cached
        // between collectors.
        upstream.collect(ActiveDirectoryBotsCollector(collector))
    }
}
