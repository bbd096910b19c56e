/*
 * Wraps a snapshot flow so each collector receives PlatformRuntimeSettings mapped per snapshot;
 * unlike the nullable profile flow, this one never emits null.
 */
package com.example.data.repository

import com.example.data.model.PlatformRuntimeSettings
import com.google.firebase.firestore.DocumentSnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PlatformSettingsMappedFlow(
    private val upstream: Flow<DocumentSnapshot>,
) : Flow<PlatformRuntimeSettings> {
    override suspend fun collect(collector: FlowCollector<PlatformRuntimeSettings>) {
        upstream.collect(PlatformSettingsMappingCollector(collector))
    }
}
