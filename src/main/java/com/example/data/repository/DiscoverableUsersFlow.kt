/*
 * Adapts a flow of nullable query snapshots into a flow of user profile lists by routing every
 * snapshot through a DiscoverableUsersCollector.
 */
package com.example.data.repository

import com.example.data.model.UserProfile
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DiscoverableUsersFlow(
    private val upstream: Flow<QuerySnapshot?>
) : Flow<List<UserProfile>> {
    override suspend fun collect(collector: FlowCollector<List<UserProfile>>) {
        upstream.collect(UserProfilesCollector(collector))
    }
}
