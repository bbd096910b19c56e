/*
 * Changes a report's status with a note and the caller's current staff role, then shows a banner
 * with the result.
 */
package com.example.ui.viewmodel

import com.example.data.repository.TrustSafetyRepository

suspend fun DlChatV6Coordinator.updateReportStatus(
    repository: TrustSafetyRepository,
    reportId: String,
    status: String,
    note: String,
) {
    // The role is read once, when the call starts.
    val role = staffRoleState.value
    val result = repository.updateReportStatus(reportId, status, note, role)
    result.onSuccess { onBanner("Report updated to $status.") }
    result.onFailure { onBanner(it.message ?: "Couldn't update report.") }
}
