/*
 * Turns each nullable staff role record into exactly one staff role and passes it downstream.
 * DlChatV6CoordinatorStaffRoleFlow installs this collector on its source flow, so the coordinator's
 * bootstrap flag is read at every emission.
 */
package com.example.ui.viewmodel

import com.example.data.model.DlStaffRole
import com.example.data.model.StaffRoleRecord

import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects the staff role for the current admin session.
 *
 * - If the user has an active staff role record → uses that role
 * - If the user has no/inactive record → USER
 * - A bootstrap admin is elevated to SUPER_ADMIN when the resolved role ranks lower
 */
internal class DlChatV6CoordinatorStaffRoleCollector<T>(
    private val collector: FlowCollector<DlStaffRole>,
    private val coordinator: DlChatV6Coordinator
) : FlowCollector<T?> {
    override suspend fun emit(value: T?) {
        val record = value as StaffRoleRecord?
        val role = when {
            // An inactive record is treated like a missing one. The raw role text is parsed only
            // when the record is active.
            record != null && record.active -> DlStaffRole.fromRaw(record.role)
            else -> DlStaffRole.USER
        }
        // Bootstrap admins always get at least SUPER_ADMIN
        val finalRole = if (coordinator.isBootstrapAdmin && role.rank < DlStaffRole.SUPER_ADMIN.rank) {
            DlStaffRole.SUPER_ADMIN
        } else role
        collector.emit(finalRole)
    }
}
