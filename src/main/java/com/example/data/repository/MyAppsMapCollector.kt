/*
 * Maps each query snapshot to a DeveloperApplication list and forwards it downstream, one list per
 * snapshot.
 */
package com.example.data.repository

class MyAppsMapCollector(private val collector: kotlinx.coroutines.flow.FlowCollector<List<com.example.data.model.DeveloperApplication>>) :
    kotlinx.coroutines.flow.FlowCollector<com.google.firebase.firestore.QuerySnapshot> {

    override suspend fun emit(snapshot: com.google.firebase.firestore.QuerySnapshot) {
        // ESTIMATE gives pending server timestamps a local estimate instead of null; null
        // conversions are skipped, and an empty snapshot emits an empty list.
        val apps = snapshot.documents.mapNotNull { doc ->
            doc.toObject(com.example.data.model.DeveloperApplication::class.java, com.google.firebase.firestore.DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
        }
        collector.emit(apps)
    }
}
