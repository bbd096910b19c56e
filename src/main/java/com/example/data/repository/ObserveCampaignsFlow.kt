/*
 * Turns a flow of Firestore query snapshots into a flow of campaign lists by wrapping each
 * downstream collector in a decoding collector.
 */
package com.example.data.repository

import com.example.data.model.BusinessCampaign
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ObserveCampaignsFlow(
    private val source: Flow<QuerySnapshot>
) : Flow<List<BusinessCampaign>> {
    override suspend fun collect(collector: FlowCollector<List<BusinessCampaign>>) {
        // Each call to collect starts a fresh collection of the source, so every subscriber gets
        // its own stream.
        source.collect(ObserveCampaignsCollector(collector))
    }
}
