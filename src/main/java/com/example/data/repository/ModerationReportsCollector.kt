/*
 * Decodes each query snapshot into moderation reports, sorts them with ReportsCreatedDescComparator,
 * and emits the sorted list downstream.
 */
package com.example.data.repository

import com.example.data.model.ModerationReport
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

class ModerationReportsCollector(private val downstream: FlowCollector<List<ModerationReport>>) : FlowCollector<QuerySnapshot?> {
    /**
     * A null snapshot throws NullPointerException. sortedWith builds a new list with a stable
     * sort, so reports that the comparator ranks equal keep their snapshot order.
     */
    override suspend fun emit(value: QuerySnapshot?) {
        // Pending server timestamps are read as local estimates instead of null
        val reports = value!!
            .toObjects(ModerationReport::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
            .sortedWith(
                ReportsCreatedDescComparator()
            )
        this@ModerationReportsCollector.downstream.emit(reports)
    }
}
