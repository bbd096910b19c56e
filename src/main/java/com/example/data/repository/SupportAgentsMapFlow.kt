/*
 * Exposes a Firestore snapshot flow as a flow of support agent record lists; each collect call
 * starts a new collection of the source through a mapping collector.
 */
package com.example.data.repository

import com.example.data.model.SupportAgentRecord
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import com.google.firebase.firestore.QuerySnapshot

class SupportAgentsMapFlow(
    private val source: Flow<QuerySnapshot>
) : Flow<List<SupportAgentRecord>> {
    override suspend fun collect(collector: FlowCollector<List<SupportAgentRecord>>) {
        source.collect(SupportAgentsMapCollector(collector))
    }
}
