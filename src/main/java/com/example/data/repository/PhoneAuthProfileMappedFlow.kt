/*
 * Turns a stream of Firestore document snapshots into nullable PhoneAuthProfile values by wrapping
 * each collector, so mapping runs once per snapshot during collection.
 */
package com.example.data.repository

import com.example.data.model.PhoneAuthProfile
import com.google.firebase.firestore.DocumentSnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PhoneAuthProfileMappedFlow(
    private val upstream: Flow<DocumentSnapshot>,
) : Flow<PhoneAuthProfile?> {
    override suspend fun collect(collector: FlowCollector<PhoneAuthProfile?>) {
        upstream.collect(PhoneAuthProfileMappingCollector(collector))
    }
}
