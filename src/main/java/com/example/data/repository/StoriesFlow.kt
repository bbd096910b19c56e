/*
 * Turns each Firestore query snapshot into the list of stories that have not yet expired, newest
 * first. One filtered list is emitted per upstream snapshot.
 */
package com.example.data.repository

import com.example.data.model.StoryItem
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class StoriesFlow(
    private val source: Flow<QuerySnapshot>,
) : Flow<List<StoryItem>> {
    override suspend fun collect(collector: FlowCollector<List<StoryItem>>) {
        source.collect { snapshot ->
            val now = System.currentTimeMillis()
            // Drop expired stories, newest first.
            collector.emit(
                snapshot.toObjects(StoryItem::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
                    .filter { it.expiresAtEpochMs > now }
                    .sortedWith(StoryCreatedAtDescending()),
            )
        }
    }
}
