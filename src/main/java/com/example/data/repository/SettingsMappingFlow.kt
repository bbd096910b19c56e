/*
 * Exposes a document snapshot flow as a flow of nullable UserSetting values. Each collect
 * subscribes upstream anew through SettingsDocumentCollector.
 */
package com.example.data.repository

import com.example.data.model.UserSetting
import com.google.firebase.firestore.DocumentSnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SettingsMappingFlow(private val upstream: Flow<DocumentSnapshot>) : Flow<UserSetting?> {

    override suspend fun collect(collector: FlowCollector<UserSetting?>) {
        upstream.collect(SettingsDocumentCollector(collector))
    }
}
