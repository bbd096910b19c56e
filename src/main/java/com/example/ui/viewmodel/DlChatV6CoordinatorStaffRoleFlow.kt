/*
 * Maps a flow of nullable staff role records to a flow of staff roles. It does no buffering of its
 * own.
 */
package com.example.ui.viewmodel

import com.example.data.model.DlStaffRole
import com.example.data.model.StaffRoleRecord

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class DlChatV6CoordinatorStaffRoleFlow(
    private val flow: Flow<StaffRoleRecord?>,
    private val coordinator: DlChatV6Coordinator
) : Flow<DlStaffRole> {
    override suspend fun collect(collector: FlowCollector<DlStaffRole>) {
        // Every collection builds a fresh mapping collector around the downstream one, so separate
        // subscribers share no state.
        flow.collect(DlChatV6CoordinatorStaffRoleCollector<StaffRoleRecord?>(collector, coordinator))
    }
}
