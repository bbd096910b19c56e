/*
 * Forwards tickets to roles allowed into the staff console, queried with currentUserId and a true
 * flag. Others, or a missing support repository, get one empty list.
 */
package com.example.ui.viewmodel

import com.example.data.model.DlStaffRole
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal suspend fun DlChatV6Coordinator.emitTicketsFlow(
    collector: FlowCollector<Any?>,
    value: Any?
) {
    // A null or non-role value makes this cast throw.
    val role = value as DlStaffRole
    val flow = if (role.canOpenStaffConsole && supportRepo != null) {
        supportRepo.observeTickets(currentUserId, true)
    } else {
        flowOf(emptyList())
    }
    collector.emitAll(flow)
}
