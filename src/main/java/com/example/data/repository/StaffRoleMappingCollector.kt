/*
 * Maps each snapshot to a StaffRoleRecord and emits it, passing null through for absent documents.
 */
package com.example.data.repository

import com.example.data.model.StaffRoleRecord
import com.google.firebase.firestore.DocumentSnapshot
import kotlinx.coroutines.flow.FlowCollector

class StaffRoleMappingCollector(
    private val downstream: FlowCollector<StaffRoleRecord?>,
) : FlowCollector<DocumentSnapshot> {
    override suspend fun emit(value: DocumentSnapshot) {
        // Server timestamps still awaiting a write are read as local estimates, not null.
        downstream.emit(
            value.toObject(
                StaffRoleRecord::class.java,
                DocumentSnapshot.ServerTimestampBehavior.ESTIMATE,
            )
        )
    }
}
