package com.example.ui.viewmodel

import com.example.data.model.DlStaffRole

// Pairs the active ticket id with the current staff role.
suspend fun activeTicketNotesState(
    activeTicketId: String,
    staffRole: DlStaffRole,
): Pair<String, DlStaffRole> =
    activeTicketId to staffRole
