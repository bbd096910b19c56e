/*
 * Switches each staff role to the audit-log stream. Only a role that can open the staff console
 * gets live audit logs, and only when the trust-and-safety repository exists. Every other case
 * gets one empty list.
 */
package com.example.ui.viewmodel

import com.example.data.model.AdminAuditLog
import com.example.data.model.DlStaffRole

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

import kotlin.collections.emptyList

internal class DlChatV6CoordinatorAuditLogsForRole(
    private val coordinator: DlChatV6Coordinator
) {
    suspend operator fun invoke(
        collector: FlowCollector<List<AdminAuditLog>>,
        role: DlStaffRole
    ) {
        // flowOf emits a single empty list and completes, so emitAll returns at once for
        // unprivileged roles. For privileged ones it forwards every list until the repository flow
        // ends.
        val flow =
            if (role.canOpenStaffConsole && coordinator.trustSafetyRepo != null) coordinator.trustSafetyRepo.observeAuditLogs()
            else flowOf(emptyList())

        collector.emitAll(flow)
    }
}
