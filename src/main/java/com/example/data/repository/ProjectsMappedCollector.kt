/*
 * Converts each query snapshot into a project list and emits it downstream, producing one list per
 * snapshot.
 */
package com.example.data.repository

import com.example.data.model.DeveloperProject
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

class ProjectsMappedCollector<T>(
    private val collector: FlowCollector<List<DeveloperProject>>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val snapshot = value as QuerySnapshot
        // Documents that convert to null are dropped, and pending server timestamps become local
        // estimates rather than null.
        val projects = snapshot.documents.mapNotNull { doc ->
            doc.toObject(DeveloperProject::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
        }
        collector.emit(projects)
    }
}
