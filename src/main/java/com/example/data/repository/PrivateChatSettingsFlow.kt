/*
 * Adapts a flow of Firestore query snapshots into a flow of PrivateChatSetting lists. Each
 * collection subscribes to the source and converts every snapshot through
 * PrivateChatSettingsFlowCollector.
 */
package com.example.data.repository

import com.example.data.model.PrivateChatSetting
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class PrivateChatSettingsFlow(
    private val source: kotlinx.coroutines.flow.Flow<com.google.firebase.firestore.QuerySnapshot>,
) : Flow<List<PrivateChatSetting>> {
    override suspend fun collect(collector: FlowCollector<List<PrivateChatSetting>>) {
        source.collect(PrivateChatSettingsFlowCollector(collector))
    }
}
