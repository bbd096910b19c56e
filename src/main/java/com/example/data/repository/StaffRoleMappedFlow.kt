/*
 * Turns a snapshot flow into nullable StaffRoleRecord values by handing each collector a mapping
 * wrapper, so conversion happens per snapshot.
 */
package com.example.data.repository

import com.example.data.model.StaffRoleRecord
import com.google.firebase.firestore.DocumentSnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class StaffRoleMappedFlow(
    private val upstream: Flow<DocumentSnapshot>,
) : Flow<StaffRoleRecord?> {
    override suspend fun collect(collector: FlowCollector<StaffRoleRecord?>) {
        upstream.collect(StaffRoleMappingCollector(collector))
    }
}
