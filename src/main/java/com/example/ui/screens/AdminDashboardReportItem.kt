/*
 * Builds one report row for a lazy list: the report at the index, plus open-case and restrict
 * actions that share the dashboard's section and restriction-target state, goes to
 * AdminReportCard.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.example.data.model.ModerationReport

class AdminDashboardReportItem(
val items: List<ModerationReport>,
val onUpdateReport: (String, String) -> Unit,
val onOpenCaseFromReport: (ModerationReport) -> Unit,
val activeSection: MutableState<AdminDashboardSection>,
val restrictionTargetUid: MutableState<String>
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override operator fun invoke(scope: LazyItemScope, index: Int) {
        val report = items[index]
        val onOpenCase = remember(onOpenCaseFromReport, report) {
            OpenReportCase(onOpenCaseFromReport, report, activeSection)
        }
        // Remembered per report, so the state holders captured when the report first appears are
        // reused while it stays the same.
        val onRestrict = remember(report) {
            OpenReportRestrictions(report, restrictionTargetUid, activeSection)
        }
        AdminReportCard(report, onUpdateReport, onOpenCase, onRestrict)
    }
}
