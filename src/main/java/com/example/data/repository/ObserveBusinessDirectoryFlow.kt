/*
 * Turns a stream of Firestore query snapshots into a stream of business account lists, converting
 * each snapshot as it arrives.
 */
package com.example.data.repository

import com.example.data.model.BusinessAccount
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import com.google.firebase.firestore.QuerySnapshot

class ObserveBusinessDirectoryFlow(
    private val source: Flow<QuerySnapshot>
) : Flow<List<BusinessAccount>> {
    override suspend fun collect(
        collector: FlowCollector<List<BusinessAccount>>
    ) {
        // Nothing runs until collect is called, and each call collects source again with a new
        // converting collector.
        source.collect(ObserveBusinessDirectoryCollector(collector))
    }
}
