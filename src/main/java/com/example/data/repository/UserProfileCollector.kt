/*
 * Maps each document snapshot to a nullable user profile and emits it downstream.
 */
package com.example.data.repository

import com.example.data.model.UserProfile
import com.google.firebase.firestore.DocumentSnapshot
import kotlinx.coroutines.flow.FlowCollector

class UserProfileCollector(private val downstream: FlowCollector<UserProfile?>) : FlowCollector<DocumentSnapshot?> {
    /**
     * A null snapshot throws NullPointerException. A missing document makes toObject return null,
     * and downstream receives that null.
     */
    override suspend fun emit(value: DocumentSnapshot?) {
        // Pending server timestamps are read as local estimates instead of null
        val profile = value!!
            .toObject(UserProfile::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
        this@UserProfileCollector.downstream.emit(profile)
    }
}
