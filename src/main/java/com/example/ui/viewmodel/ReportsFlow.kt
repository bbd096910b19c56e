/*
 * Turns the staff-role stream into a stream of reports whose visibility follows the role currently
 * emitted.
 */
package com.example.ui.viewmodel

import com.example.data.model.DlStaffRole
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flatMapLatest

// Admins and staff who may moderate users see all reports, everyone else only their own.
@OptIn(ExperimentalCoroutinesApi::class)
internal fun DlChatViewModel.observeReportsFor(staffRole: Flow<DlStaffRole>) =
    staffRole.flatMapLatest { role ->
        val canSeeAll = isAdminUser || role.canModerateUsers
        // flatMapLatest drops the previous reports subscription whenever a new role arrives, so
        // the results always match the latest permission.
        workspaceRepository.observeReports(currentUserId, canSeeAll)
    }
