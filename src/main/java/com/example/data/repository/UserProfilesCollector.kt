/*
 * Converts each query snapshot into UserProfile objects and emits them sorted by
 * UserProfileComparator.
 */
package com.example.data.repository

import com.example.data.model.UserProfile
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

class UserProfilesCollector(
    private val downstream: FlowCollector<List<UserProfile>>,
) : FlowCollector<QuerySnapshot?> {
    override suspend fun emit(value: QuerySnapshot?) {
        // Throws on a null snapshot, and pending server timestamps read as local estimates rather
        // than null.
        val profiles = value!!.toObjects(
            UserProfile::class.java,
            DocumentSnapshot.ServerTimestampBehavior.ESTIMATE,
        )
        // A new comparator is built for each emission, and the stable sort keeps query order among
        // ties.
        downstream.emit(profiles.sortedWith(DisplayNameComparator<UserProfile>()))
    }
}
