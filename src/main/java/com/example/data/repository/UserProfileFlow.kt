/*
 * Wraps a document snapshot flow so each collector gets user profiles, decoded on every collect
 * through a new UserProfileCollector.
 */
package com.example.data.repository

import com.example.data.model.UserProfile
import com.google.firebase.firestore.DocumentSnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class UserProfileFlow(
    private val upstream: Flow<DocumentSnapshot?>
) : Flow<UserProfile?> {
    override suspend fun collect(collector: FlowCollector<UserProfile?>) {
        upstream.collect(UserProfileCollector(collector))
    }
}
