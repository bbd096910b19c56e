/*
 * Returns a handler that, when called, stores the captured user's userId as the restriction target
 * and switches to RESTRICTIONS_WARNINGS.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import com.example.data.model.UserProfile

internal fun OpenUserRestrictionsInline(
    user: UserProfile,
    restrictionTargetUid: MutableState<String>,
    activeSection: MutableState<AdminDashboardSection>
): () -> Unit {
    return {
        restrictionTargetUid.value = user.userId
        activeSection.value = AdminDashboardSection.RESTRICTIONS_WARNINGS
    }
}
