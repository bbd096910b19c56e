/*
 * Turns a stream of Firestore query snapshots into a stream of BusinessMember lists by wrapping
 * each downstream collector in a mapping collector.
 */
package com.example.data.repository

import com.example.data.model.BusinessMember
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MyBusinessMembersMappedFlow(private val source: Flow<QuerySnapshot>) : Flow<List<BusinessMember>> {
    override suspend fun collect(collector: FlowCollector<List<BusinessMember>>) {
        // Every collect call subscribes to the source again, with its own collector.
        source.collect(MyBusinessMembersMappedCollector(collector))
    }
}
