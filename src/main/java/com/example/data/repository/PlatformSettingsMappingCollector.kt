/*
 * Converts each snapshot to PlatformRuntimeSettings, substituting a default object when mapping
 * yields null, then forwards it.
 */
package com.example.data.repository

import com.example.data.model.PlatformRuntimeSettings
import com.google.firebase.firestore.DocumentSnapshot
import kotlinx.coroutines.flow.FlowCollector

class PlatformSettingsMappingCollector(
    private val downstream: FlowCollector<PlatformRuntimeSettings>,
) : FlowCollector<DocumentSnapshot> {
    override suspend fun emit(value: DocumentSnapshot) {
        // ESTIMATE fills server timestamps still pending a write with local estimates rather than
        // null.
        val document = value.toObject(
            PlatformRuntimeSettings::class.java,
            DocumentSnapshot.ServerTimestampBehavior.ESTIMATE,
        )
        // A missing document falls back to default settings.
        val settings = document ?: PlatformRuntimeSettings("runtime")
        downstream.emit(settings)
    }
}
