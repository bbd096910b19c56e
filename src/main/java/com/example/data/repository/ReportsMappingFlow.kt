/*
 * Adapts a Firestore query snapshot flow into a flow of report lists. Each collect subscribes
 * upstream anew and routes every snapshot through ModerationReportsCollector.
 */
package com.example.data.repository

import com.example.data.model.ModerationReport
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ReportsMappingFlow(private val upstream: Flow<QuerySnapshot>) : Flow<List<ModerationReport>> {

    override suspend fun collect(collector: FlowCollector<List<ModerationReport>>) {
        upstream.collect(ModerationReportsCollector(collector))
    }
}
