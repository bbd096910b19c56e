/*
 * Converts each settings document snapshot into a UserSetting and passes it downstream. A document
 * that does not exist yields null instead of a value.
 */
package com.example.data.repository

import com.example.data.model.UserSetting
import com.google.firebase.firestore.DocumentSnapshot
import kotlinx.coroutines.flow.FlowCollector

class SettingsDocumentCollector(private val collector: FlowCollector<UserSetting?>) :
    FlowCollector<DocumentSnapshot> {

    override suspend fun emit(value: DocumentSnapshot) {
        // ESTIMATE fills pending server timestamps with local estimates instead of null.
        collector.emit(value.toObject(UserSetting::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE))
    }
}
