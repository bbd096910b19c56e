/*
 * Forwards every enforcement record to roles that can moderate users. Other roles, or a missing
 * trust-safety repository, get one empty list.
 */
package com.example.ui.viewmodel

import com.example.data.model.DlStaffRole
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal suspend fun DlChatV6Coordinator.emitEnforcementsFlow(
    collector: FlowCollector<Any?>,
    value: Any?
) {
    val role = value as DlStaffRole
    val flow = if (role.canModerateUsers && trustSafetyRepo != null) {
        trustSafetyRepo.observeAllEnforcements()
    } else {
        flowOf(emptyList())
    }
    // emitAll suspends until the chosen flow completes, so a repository flow that never ends keeps
    // this call running.
    collector.emitAll(flow)
}
