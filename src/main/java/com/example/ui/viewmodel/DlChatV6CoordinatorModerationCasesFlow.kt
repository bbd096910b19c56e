/*
 * Forwards the moderation-case stream to roles that can moderate users. Without that permission or
 * the trust-safety repository, it emits one empty list.
 */
package com.example.ui.viewmodel

import com.example.data.model.DlStaffRole
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal suspend fun DlChatV6Coordinator.emitModerationCasesFlow(
    collector: FlowCollector<Any?>,
    value: Any?
) {
    val role = value as DlStaffRole
    val flow = if (role.canModerateUsers && trustSafetyRepo != null) {
        trustSafetyRepo.observeModerationCases()
    } else {
        flowOf(emptyList())
    }
    // The empty-list fallback completes at once, and a repository flow runs for as long as it
    // keeps emitting.
    collector.emitAll(flow)
}
