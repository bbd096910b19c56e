/*
 * Draws one row of a lazy moderation report list through AdminReportCard. onUpdateReport is passed
 * straight to the card as its status handler. The open-case and restrict actions are wrapped in
 * remembered lambdas that also move the shared activeSection. Opening a case calls
 * onOpenCaseFromReport and then shows Cases. Restricting stores the report's targetUid in
 * restrictionTargetUid and then shows Users. Change bits for the item scope and the index decide
 * whether the row can be skipped, and both remembered slots are read in a fixed order on every
 * pass that does not skip.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.example.data.model.ModerationReport

import kotlin.jvm.internal.Lambda

class AdminReportItemContent16(
    private val items: List<ModerationReport>,
    private val onUpdateReport: (ModerationReport, ReportStatus) -> Unit,
    private val onOpenCaseFromReport: (ModerationReport) -> Unit,
    private val activeSection: MutableState<DashboardSection?>,
    private val restrictionTargetUid: MutableState<String?>,
) : Lambda<Unit>(4), Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        `$this$items`: LazyItemScope,
        index: Int,
        `$composer`: Composer,
        `$changed`: Int,
    ) {
        var `$changed` = `$changed`
        sourceInformation(`$composer`, "C152@7074L22:LazyDsl.kt#428nma")
        // When the bits under mask 6 are 0, the composer decides the scope's state: 4 if it
        // changed, 2 if it did not.
        if (`$changed` and 6 == 0) {
            `$changed` = `$changed` or if (`$composer`.changed(
                    `$this$items`
                )
            ) 4 else 2
        }
        // The index uses the bits under mask 48 in the same way, with 32 for changed and 16 for
        // unchanged.
        if (`$changed` and 48 == 0) {
            `$changed` = `$changed` or if (`$composer`.changed(
                    index
                )
            ) 32 else 16
        }
        // 146 means neither the item scope nor the index changed, so the item may be skipped.
        if (`$changed` and 147 != 146 || !`$composer`.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321,
                    `$changed`,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)"
                )
            }
            // items is already typed as ModerationReport, so no cast is needed here, unlike the
            // user row.
            val report = items[index]
            `$composer`.startReplaceGroup(547739873)
            sourceInformation(
                `$composer`,
                "C*313@15453L191,317@15696L207,310@15277L656:AdminDashboardScreen.kt#2thlc2"
            )
            val onUpdateReport = onUpdateReport
            val onOpenCaseFromReport = onOpenCaseFromReport
            val activeSection = activeSection
            sourceInformationMarkerStart(`$composer`, 2095884177, "CC(remember):AdminDashboardScreen.kt#9igjgp")
            // The non-short-circuit or runs both changed checks every time. The lambda is rebuilt
            // when either onOpenCaseFromReport or the report instance differs from the last
            // composition.
            val invalid = `$composer`.changed(onOpenCaseFromReport) or `$composer`.changedInstance(report)
            var it = `$composer`.rememberedValue()
            if (invalid || it === Composer.Empty) {
                // The order matters: the case is opened for this report first, and only then is
                // the section switched to Cases.
                val value: Function0<Unit> = {
                    onOpenCaseFromReport(report)
                    activeSection.value = DashboardSection.Cases
                }
                `$composer`.updateRememberedValue(value)
                it = value
            }
            sourceInformationMarkerEnd(`$composer`)
            val onOpenCase = it as Function0<Unit>
            val restrictionTargetUid = restrictionTargetUid
            sourceInformationMarkerStart(`$composer`, 2095891969, "CC(remember):AdminDashboardScreen.kt#9igjgp")
            // Only the report instance is compared, so the restrict lambda keeps the
            // restrictionTargetUid and activeSection it captured when first built.
            val invalidRestrict = `$composer`.changedInstance(report)
            var rememberedRestrict = `$composer`.rememberedValue()
            if (invalidRestrict || rememberedRestrict === Composer.Empty) {
                // The target is written before the section changes, so it is already set by the
                // time Users is shown.
                val value: Function0<Unit> = {
                    restrictionTargetUid.value = report.targetUid
                    activeSection.value = DashboardSection.Users
                }
                `$composer`.updateRememberedValue(value)
                rememberedRestrict = value
            }
            sourceInformationMarkerEnd(`$composer`)
            // ModerationReport's stability bits form the change mask for the report argument; the
            // other arguments carry no flags.
            AdminReportCard(
                report = report,
                onUpdateStatus = onUpdateReport,
                onOpenCase = onOpenCase,
                onRestrict = rememberedRestrict as Function0<Unit>,
                `$composer`,
                ModerationReport.`$stable`
            )
            // Closes the group opened by startReplaceGroup, keeping the slot structure balanced.
            `$composer`.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Reached only when scope and index are unchanged and the composer allows skipping;
            // the whole row is left as it was.
            `$composer`.skipToGroupEnd()
        }
    }
}
