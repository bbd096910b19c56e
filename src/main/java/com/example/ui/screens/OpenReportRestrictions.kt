/*
 * Builds a click handler that copies the report's targetUid into the shared restriction-target
 * state and switches sections; the report is captured when built, so every later call reuses it.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import com.example.data.model.ModerationReport

/**
 * Sub-screen opener: seed the restrictions target uid from a
 * report row and route to the `RESTRICTIONS_WARNINGS` section.
 */
internal fun OpenReportRestrictions(
    report: ModerationReport,
    restrictionTargetUid: MutableState<String>,
    activeSection: MutableState<AdminDashboardSection>
): () -> Unit {
    return {
        restrictionTargetUid.value = report.targetUid
        activeSection.value = AdminDashboardSection.RESTRICTIONS_WARNINGS
    }
}
