/*
 * Wraps a Flow of query snapshots so each collection sends every snapshot through
 * MyBotsMapCollector, yielding one BotProfile list per snapshot.
 */
package com.example.data.repository

import com.example.data.model.BotProfile
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MyBotsMapFlow(private val flow: Flow<QuerySnapshot>) : Flow<List<BotProfile>> {
    override suspend fun collect(collector: FlowCollector<List<BotProfile>>) {
        flow.collect(MyBotsMapCollector(collector))
    }
}
