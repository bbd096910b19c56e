/*
 * Forwards every staff-role record, but only to roles that can manage roles and platform. Other
 * roles, or a missing trust-safety repository, get one empty list.
 */
package com.example.ui.viewmodel

import com.example.data.model.DlStaffRole
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal suspend fun DlChatV6Coordinator.emitStaffRolesFlow(
    collector: FlowCollector<Any?>,
    value: Any?
) {
    // A null or non-role value makes this cast throw.
    val role = value as DlStaffRole
    val flow = if (role.canManageRolesAndPlatform && trustSafetyRepo != null) {
        trustSafetyRepo.observeStaffRoles()
    } else {
        flowOf(emptyList())
    }
    collector.emitAll(flow)
}
