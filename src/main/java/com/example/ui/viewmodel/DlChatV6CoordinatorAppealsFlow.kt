/*
 * Forwards appeals to roles that can moderate users, queried with the coordinator's currentUserId
 * and a true flag. Other roles get one empty list.
 */
package com.example.ui.viewmodel

import com.example.data.model.DlStaffRole
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal suspend fun DlChatV6Coordinator.emitAppealsFlow(
    collector: FlowCollector<Any?>,
    value: Any?
) {
    // A null or non-role value makes this cast throw.
    val role = value as DlStaffRole
    val flow = if (role.canModerateUsers && trustSafetyRepo != null) {
        trustSafetyRepo.observeMyAppeals(currentUserId, true)
    } else {
        flowOf(emptyList())
    }
    collector.emitAll(flow)
}
