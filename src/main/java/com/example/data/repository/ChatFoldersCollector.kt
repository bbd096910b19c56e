/*
 * Converts each query snapshot into chat folder objects and sends that list downstream, one
 * emission per snapshot.
 */
package com.example.data.repository

import com.example.data.model.ChatFolder
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

class ChatFoldersCollector(private val downstream: FlowCollector<List<ChatFolder>>) : FlowCollector<QuerySnapshot?> {
    /**
     * A null snapshot throws NullPointerException here, so nothing reaches downstream; an empty
     * query emits an empty list.
     */
    override suspend fun emit(value: QuerySnapshot?) {
        // Pending server timestamps are read as local estimates instead of null
        val folders = value!!
            .toObjects(ChatFolder::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
        this@ChatFoldersCollector.downstream.emit(folders)
    }
}
