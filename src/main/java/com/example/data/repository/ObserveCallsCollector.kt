/*
 * Converts each query snapshot into CallSession objects and passes them downstream newest first,
 * one freshly sorted list per snapshot.
 */
package com.example.data.repository

import com.example.data.model.CallSession
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

class ObserveCallsCollector(
    private val downstream: FlowCollector<List<CallSession>>
) : FlowCollector<QuerySnapshot> {
    override suspend fun emit(value: QuerySnapshot) {
        // ESTIMATE gives still-pending server timestamps a local estimate instead of null, so
        // just-written calls sort by time.
        val calls = value.toObjects(CallSession::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
        downstream.emit(calls.sortedWith(ObserveCallsByCreatedAtDescComparator()))
    }
}
