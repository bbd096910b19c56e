/*
 * Forwards a ticket's internal-note stream, but only to roles allowed into the staff console;
 * otherwise it emits one empty list.
 */
package com.example.ui.viewmodel

import com.example.data.model.DlStaffRole
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal suspend fun DlChatV6Coordinator.emitInternalNotesFlow(
    collector: FlowCollector<Any?>,
    value: Any?
) {
    // Expects a Pair of a nullable ticket id and a DlStaffRole, and any other shape makes the
    // casts throw.
    val (tid, role) = value as Pair<*, *>
    val ticketId = tid as String?
    val r = role as DlStaffRole
    val flow = if (!ticketId.isNullOrBlank() && r.canOpenStaffConsole && supportRepo != null) {
        supportRepo.observeInternalNotes(ticketId)
    } else {
        flowOf(emptyList())
    }
    collector.emitAll(flow)
}
