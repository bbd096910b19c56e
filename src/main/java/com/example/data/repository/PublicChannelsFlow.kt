/*
 * Turns each Firestore query snapshot into a list of chat rooms sorted by member count, largest
 * first. One list is emitted per upstream snapshot.
 */
package com.example.data.repository

import com.example.data.model.ChatRoom
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PublicChannelsFlow(
    private val source: Flow<QuerySnapshot>,
) : Flow<List<ChatRoom>> {
    override suspend fun collect(collector: FlowCollector<List<ChatRoom>>) {
        // ESTIMATE fills pending server timestamps with local estimates, so rooms written moments
        // ago are not left with null times. The whole snapshot is re-sorted on every emission.
        source.collect { snapshot ->
            collector.emit(
                snapshot.toObjects(ChatRoom::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
                    .sortedWith(MemberCountDescending()),
            )
        }
    }
}
