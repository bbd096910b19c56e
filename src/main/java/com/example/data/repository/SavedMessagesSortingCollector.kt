/*
 * Maps each query snapshot to a list of saved messages sorted newest first, and emits one list per
 * snapshot.
 */
package com.example.data.repository

import com.example.data.model.SavedMessage
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

class SavedMessagesSortingCollector(private val collector: FlowCollector<List<SavedMessage>>) :
    FlowCollector<QuerySnapshot> {

    override suspend fun emit(value: QuerySnapshot) {
        // ESTIMATE gives pending server timestamps a local estimate instead of null, so messages
        // that have not synced yet still sort by time.
        val messages = value.toObjects(SavedMessage::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
        val sorted = messages.sortedWith(SavedMessagesCreatedDescComparator())
        collector.emit(sorted)
    }

}
