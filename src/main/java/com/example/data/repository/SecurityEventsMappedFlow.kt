/*
 * Exposes a snapshot stream as a stream of security-event lists by collecting the upstream with a
 * collector that converts each snapshot before forwarding it.
 */
package com.example.data.repository

import com.example.data.model.DeveloperSecurityEvent
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SecurityEventsMappedFlow(
    private val flow: Flow<QuerySnapshot>
) : Flow<List<DeveloperSecurityEvent>> {
    override suspend fun collect(collector: FlowCollector<List<DeveloperSecurityEvent>>) {
        flow.collect(SecurityEventsMappedCollector(collector))
    }
}
