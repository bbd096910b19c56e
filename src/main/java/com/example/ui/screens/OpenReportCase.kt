/*
 * Wraps a report and a callback into a no-argument click handler that can fire repeatedly with the
 * same captured report.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import com.example.data.model.ModerationReport

/**
 * Sub-screen opener: hands [report] to [onOpenCaseFromReport], then
 * routes the section to `MODERATION_CASES`.
 */
internal fun OpenReportCase(
    onOpenCaseFromReport: Function1<ModerationReport, Unit>,
    report: ModerationReport,
    activeSection: MutableState<AdminDashboardSection>
): () -> Unit {
    return {
        // The callback runs first; if it throws, the active section stays unchanged.
        onOpenCaseFromReport.invoke(report)
        activeSection.value = AdminDashboardSection.MODERATION_CASES
    }
}
