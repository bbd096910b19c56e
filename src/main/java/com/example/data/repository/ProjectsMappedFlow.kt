/*
 * Adapts a stream of Firestore query snapshots into a stream of project lists; each collection
 * wraps the downstream collector in the mapping collector.
 */
package com.example.data.repository

import com.example.data.model.DeveloperProject
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ProjectsMappedFlow(
    private val flow: Flow<QuerySnapshot>
) : Flow<List<DeveloperProject>> {
    override suspend fun collect(collector: FlowCollector<List<DeveloperProject>>) {
        flow.collect(ProjectsMappedCollector(collector))
    }
}
