/*
 * Builds one user row for a lazy list: the profile at the index, its enforcement looked up by
 * userId, and a remembered toggle action that shares the dashboard's restriction-target and
 * section state all go to AdminUserRowCard.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.example.data.model.UserEnforcement
import com.example.data.model.UserProfile

class AdminDashboardUserItem(
val items: List<UserProfile>,
val enforcementByUid: Map<String, UserEnforcement>,
val onToggleSuspend: (String, String) -> Unit,
val restrictionTargetUid: MutableState<String>,
val activeSection: MutableState<AdminDashboardSection>
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override operator fun invoke(scope: LazyItemScope, index: Int) {
        val user = items[index]
        // Null when the map has no entry for this userId.
        val enforcement = enforcementByUid[user.userId]
        val onToggleAction = remember(user) { OpenUserRestrictions(user, restrictionTargetUid, activeSection) }
        AdminUserRowCard(user, enforcement, onToggleSuspend, onToggleAction)
    }
}
