/*
 * Converts each incoming Firestore query snapshot into one list of BotProfile objects and hands
 * that list to the downstream collector.
 */
package com.example.data.repository

import com.example.data.model.BotProfile
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

class MyBotsMapCollector(private val collector: FlowCollector<List<BotProfile>>) : FlowCollector<QuerySnapshot> {
    override suspend fun emit(value: QuerySnapshot) {
        // Pending server timestamps get local estimates instead of null, and any document that
        // maps to null is dropped.
        val list = value.documents.mapNotNull { it.toObject(BotProfile::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE) }
        collector.emit(list)
    }
}
