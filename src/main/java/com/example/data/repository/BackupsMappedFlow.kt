/*
 * Turns a stream of Firestore query snapshots into lists of backup records sorted newest first.
 * Each incoming snapshot produces exactly one emitted list.
 */
package com.example.data.repository

import com.example.data.model.BackupRecord
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class BackupsMappedFlow(private val flow: Flow<QuerySnapshot>) : Flow<List<BackupRecord>> {
    override suspend fun collect(collector: FlowCollector<List<BackupRecord>>) {
        flow.collect { snapshot ->
            val list = snapshot.toObjects(BackupRecord::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
                .sortedByDescending { it.createdAt?.toDate()?.time ?: 0L }
            collector.emit(list)
        }
    }
}
