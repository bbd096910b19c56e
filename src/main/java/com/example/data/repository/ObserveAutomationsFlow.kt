/*
 * Turns a stream of Firestore query snapshots into a stream of automation lists, converting each
 * snapshot as it arrives.
 */
package com.example.data.repository

import com.example.data.model.BusinessAutomation
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import com.google.firebase.firestore.QuerySnapshot

class ObserveAutomationsFlow(
    private val source: Flow<QuerySnapshot>
) : Flow<List<BusinessAutomation>> {
    override suspend fun collect(
        collector: FlowCollector<List<BusinessAutomation>>
    ) {
        // Nothing runs until collect is called, and each call collects source again with a new
        // converting collector.
        source.collect(ObserveAutomationsCollector(collector))
    }
}
