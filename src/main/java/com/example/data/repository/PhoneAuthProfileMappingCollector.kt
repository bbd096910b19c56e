/*
 * Maps each incoming snapshot to a PhoneAuthProfile and forwards it downstream.
 */
package com.example.data.repository

import com.example.data.model.PhoneAuthProfile
import com.google.firebase.firestore.DocumentSnapshot
import kotlinx.coroutines.flow.FlowCollector

class PhoneAuthProfileMappingCollector(
    private val downstream: FlowCollector<PhoneAuthProfile?>,
) : FlowCollector<DocumentSnapshot> {
    override suspend fun emit(value: DocumentSnapshot) {
        // The result is null when the document does not exist, and server timestamps still pending
        // a write are filled with local estimates instead of null.
        downstream.emit(
            value.toObject(
                PhoneAuthProfile::class.java,
                DocumentSnapshot.ServerTimestampBehavior.ESTIMATE,
            )
        )
    }
}
