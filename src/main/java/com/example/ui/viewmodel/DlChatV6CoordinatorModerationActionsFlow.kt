/*
 * Forwards the moderation-action stream to roles that can moderate users. Other roles, or a
 * missing trust-safety repository, get one empty list.
 */
package com.example.ui.viewmodel

import com.example.data.model.DlStaffRole
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal suspend fun DlChatV6Coordinator.emitModerationActionsFlow(
    collector: FlowCollector<Any?>,
    value: Any?
) {
    // A null or non-role value makes this cast throw before any emission.
    val role = value as DlStaffRole
    val flow = if (role.canModerateUsers && trustSafetyRepo != null) {
        trustSafetyRepo.observeModerationActions()
    } else {
        flowOf(emptyList())
    }
    collector.emitAll(flow)
}
