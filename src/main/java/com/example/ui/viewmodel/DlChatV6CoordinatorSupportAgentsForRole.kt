/*
 * Switches each staff role to the support-agent stream. Staff-console roles get live agent lists
 * from the support repository when one exists. Otherwise one empty list is emitted.
 */
package com.example.ui.viewmodel

import com.example.data.model.DlStaffRole
import com.example.data.model.SupportAgentRecord

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

import kotlin.collections.emptyList

internal class DlChatV6CoordinatorSupportAgentsForRole(
    private val coordinator: DlChatV6Coordinator
) {
    suspend operator fun invoke(
        collector: FlowCollector<List<SupportAgentRecord>>,
        role: DlStaffRole
    ) {
        // Both conditions must hold. A privileged role with a null support repository still
        // receives only a single empty list.
        val flow =
            if (role.canOpenStaffConsole && coordinator.supportRepo != null) coordinator.supportRepo.observeSupportAgents()
            else flowOf(emptyList())

        collector.emitAll(flow)
    }
}
