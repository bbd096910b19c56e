/*
 * Draws one moderation case of a lazy list as a full-width Surface with rounded corners. The
 * Surface uses the theme tokens' elevated surface colour and a thin hairline border. Its body is
 * built by AdminDashboardScreenKt$AdminDashboardScreen$18$2$1$17$1, which receives the case, the
 * tokens and the shared restrictionTargetUid and activeSection states. The item scope and index
 * change bits decide whether the whole item is skipped, just as they do for the user and report
 * rows.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

import com.example.data.model.ModerationCase
import com.example.ui.theme.DlTokens

import kotlin.jvm.internal.Lambda

class AdminCaseItemContent20(
    private val items: List<ModerationCase>,
    private val tokens: DlTokens,
    private val restrictionTargetUid: MutableState<String?>,
    private val activeSection: MutableState<DashboardSection?>,
) : Lambda<Unit>(4), Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        `$this$items`: LazyItemScope,
        index: Int,
        `$composer`: Composer,
        `$changed`: Int,
    ) {
        var `$changed` = `$changed`
        sourceInformation(`$composer`, "C152@7074L22:LazyDsl.kt#428nma")
        // When the bits under mask 6 are 0, the composer is asked whether the scope changed: 4
        // means yes, 2 means no.
        if (`$changed` and 6 == 0) {
            `$changed` = `$changed` or if (`$composer`.changed(
                    `$this$items`
                )
            ) 4 else 2
        }
        // The index is recorded in the bits under mask 48: 32 means changed, 16 means unchanged.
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
            // mc is handed to the content lambda below, so the Surface body shows the case at this
            // index.
            val mc = items[index]
            // Everything up to endReplaceGroup is one replaceable group. The Surface's content is
            // wrapped by rememberComposableLambda under a fixed key, so the body keeps its place
            // in the slot table across recompositions.
            `$composer`.startReplaceGroup(375288951)
            sourceInformation(`$composer`, "C*338@16798L1540,333@16483L1855:AdminDashboardScreen.kt#2thlc2")
            // Default mask 56 leaves contentColor and both elevations at their defaults.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(Dp(14.0f)),
                color = tokens.surfaceElevated,
                border = BorderStroke(Dp(1.0f), tokens.hairline),
                content = rememberComposableLambda(
                    -113943310,
                    true,
                    `AdminDashboardScreenKt$AdminDashboardScreen$18$2$1$17$1`(
                        mc, tokens, restrictionTargetUid, activeSection
                    ),
                    `$composer`,
                    54
                ),
                `$composer`,
                12582918,
                56
            )
            `$composer`.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Taken only when neither scope nor index changed and the composer allows skipping.
            `$composer`.skipToGroupEnd()
        }
    }
}
