/*
 * Returns a handler that, when called, stores the captured report's targetUid as the restriction
 * target and switches to RESTRICTIONS_WARNINGS.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import com.example.data.model.ModerationReport

internal fun OpenReportRestrictionsInline(
    report: ModerationReport,
    restrictionTargetUid: MutableState<String>,
    activeSection: MutableState<AdminDashboardSection>
): () -> Unit {
    return {
        restrictionTargetUid.value = report.targetUid
        activeSection.value = AdminDashboardSection.RESTRICTIONS_WARNINGS
    }
}
