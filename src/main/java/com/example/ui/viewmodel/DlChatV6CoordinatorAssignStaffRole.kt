/*
 * Assigns a staff role to a target user and reports the result as a banner. The repository
 * receives both the new role and the caller's own role, read from the coordinator at call time.
 */
package com.example.ui.viewmodel

import com.example.data.model.DlStaffRole
import com.example.data.repository.TrustSafetyRepository

suspend fun assignStaffRole(
    repository: TrustSafetyRepository,
    targetUid: String,
    displayName: String,
    email: String,
    role: DlStaffRole,
    coordinator: DlChatV6Coordinator,
) {
    val callerRole = coordinator.staffRoleState.value
    repository.assignStaffRole(targetUid, displayName, email, role, callerRole)
        .onSuccess { coordinator.onBanner("Assigned ${role.label} role.") }
        .onFailure { coordinator.onBanner(it.message ?: "Couldn't assign role.") }
}
