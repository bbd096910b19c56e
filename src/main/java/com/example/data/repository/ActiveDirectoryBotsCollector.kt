/*
 * Turns each query snapshot into a new list of decoded BotProfile objects and emits it downstream,
 * so one snapshot yields exactly one list.
 */
package com.example.data.repository

import com.example.data.model.BotProfile
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

class ActiveDirectoryBotsCollector<T>(private val downstream: FlowCollector<List<BotProfile>>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val snapshot = value as QuerySnapshot
        val bots = ArrayList<BotProfile>()
        for (doc in snapshot.documents) {
            // ESTIMATE gives server timestamps that are still pending a local estimate instead of
            // null, and documents that decode to null are dropped.
            val bot = doc.toObject(BotProfile::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
            if (bot != null) {
                bots.add(bot)
            }
        }
        downstream.emit(bots)
    }
}
