/*
 * Maps each staff role to a moderation flag. The flag is true when the role can moderate users or
 * the view model reports an admin.
 */
package com.example.ui.viewmodel

import com.example.data.model.DlStaffRole
import kotlinx.coroutines.flow.FlowCollector

class DlChatViewModelMapStaffRoleCollector(
    private val downstream: FlowCollector<Boolean>,
    private val viewModel: DlChatViewModel
) : FlowCollector<DlStaffRole> {
    override suspend fun emit(value: DlStaffRole) {
        downstream.emit(value.canModerateUsers || viewModel.isAdminUser)
    }
}
