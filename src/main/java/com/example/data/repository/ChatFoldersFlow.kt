/*
 * Exposes a snapshot flow as chat folder lists. Each collect call subscribes upstream once, with a
 * new ChatFoldersCollector wrapping that caller's collector.
 */
package com.example.data.repository

import com.example.data.model.ChatFolder
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ChatFoldersFlow(
    private val upstream: Flow<QuerySnapshot?>
) : Flow<List<ChatFolder>> {
    override suspend fun collect(collector: FlowCollector<List<ChatFolder>>) {
        upstream.collect(ChatFoldersCollector(collector))
    }
}
