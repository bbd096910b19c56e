/*
 * Converts each Firestore query snapshot into a list of PrivateChatSetting objects and forwards it
 * to the downstream collector.
 */
package com.example.data.repository

import com.example.data.model.PrivateChatSetting
import kotlinx.coroutines.flow.FlowCollector

internal class PrivateChatSettingsFlowCollector<T>(
    private val downstream: FlowCollector<List<PrivateChatSetting>>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // The cast is unchecked against T, so a value that isn't a QuerySnapshot throws
        // ClassCastException here.
        val snap = value as com.google.firebase.firestore.QuerySnapshot
        // ESTIMATE fills pending server timestamps with a local estimate instead of null, so
        // documents written locally still map before the server confirms them.
        downstream.emit(
            snap.toObjects(
                PrivateChatSetting::class.java,
                com.google.firebase.firestore.DocumentSnapshot.ServerTimestampBehavior.ESTIMATE,
            ),
        )
    }
}
