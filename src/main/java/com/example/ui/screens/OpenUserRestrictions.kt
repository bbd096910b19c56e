/*
 * Returns a deferred action rather than acting now: calling the result writes the user's userId
 * into the shared target state, then sets the active section.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import com.example.data.model.UserProfile

/**
 * Sub-screen opener: seeds [restrictionTargetUid] with the uid of
 * [user] and routes to the `RESTRICTIONS_WARNINGS` section.
 */
internal fun OpenUserRestrictions(
    user: UserProfile,
    restrictionTargetUid: MutableState<String>,
    activeSection: MutableState<AdminDashboardSection>
): () -> Unit {
    return {
        restrictionTargetUid.value = user.userId
        activeSection.value = AdminDashboardSection.RESTRICTIONS_WARNINGS
    }
}
