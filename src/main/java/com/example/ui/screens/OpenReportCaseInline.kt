/*
 * Returns a handler that, when called, passes the captured report to the callback before switching
 * the dashboard to MODERATION_CASES.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import com.example.data.model.ModerationReport

internal fun OpenReportCaseInline(
    onOpenCaseFromReport: Function1<ModerationReport, Unit>,
    report: ModerationReport,
    activeSection: MutableState<AdminDashboardSection>
): () -> Unit {
    return {
        onOpenCaseFromReport.invoke(report)
        activeSection.value = AdminDashboardSection.MODERATION_CASES
    }
}
