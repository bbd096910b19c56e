/*
 * Draws one row of a lazy user list. It reads the user at the given index, looks up that user's
 * enforcement record by userId, and hands both to AdminUserRowCard together with a remembered
 * restrict callback. When fired, that callback writes the user's id into the shared
 * restrictionTargetUid state. For admin users it also switches the shared activeSection to Cases.
 * Change bits for the item scope and the index decide whether the whole row can be skipped on
 * recomposition.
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

import com.example.data.model.UserEnforcement
import com.example.data.model.UserProfile

import kotlin.jvm.internal.Lambda

class AdminUserItemContent12(
    private val items: List<UserProfile>,
    private val enforcementByUid: Map<String, UserEnforcement>,
    private val onToggleSuspend: (UserProfile, Boolean) -> Unit,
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
        // The bits under mask 6 describe the item scope. When they are 0 the composer is asked,
        // and the result is 4 if the scope changed and 2 if it did not.
        if (`$changed` and 6 == 0) {
            `$changed` = `$changed` or if (`$composer`.changed(
                    `$this$items`
                )
            ) 4 else 2
        }
        // The index is handled the same way in the bits under mask 48: 32 means changed and 16
        // means unchanged.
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
            val user = items[index] as UserProfile
            `$composer`.startReplaceGroup(-884660805)
            sourceInformation(`$composer`, "C*291@14462L190,287@14217L461:AdminDashboardScreen.kt#2thlc2")
            // enf is null when enforcementByUid has no entry for this userId, and the card then
            // receives that null.
            val enf = enforcementByUid[user.userId]
            val onToggleSuspend = onToggleSuspend
            val restrictionTargetUid = restrictionTargetUid
            val activeSection = activeSection
            sourceInformationMarkerStart(`$composer`, 1495490777, "CC(remember):AdminDashboardScreen.kt#9igjgp")
            // Only the user instance is compared, so the cached lambda keeps the state holders it
            // captured when it was first built.
            val invalid = `$composer`.changedInstance(user)
            var it = `$composer`.rememberedValue()
            // Composer.Empty means nothing has been remembered in this slot yet, as on the row's
            // first composition.
            if (invalid || it === Composer.Empty) {
                val value: Function0<Unit> = {
                    restrictionTargetUid.value = user.userId
                    if (user.isAdmin) activeSection.value = DashboardSection.Cases
                }
                `$composer`.updateRememberedValue(value)
                it = value
            }
            sourceInformationMarkerEnd(`$composer`)
            // The final argument packs UserProfile's stability bits together with
            // UserEnforcement's, the latter shifted left by 3 into the next parameter's slot.
            AdminUserRowCard(
                user = user,
                enforcement = enf,
                onToggleSuspend = onToggleSuspend,
                onRestrict = it as Function0<Unit>,
                `$composer`,
                UserProfile.`$stable` or
                        (UserEnforcement.`$stable` shl 3)
            )
            // Closes the group opened by startReplaceGroup; the two calls must stay paired.
            `$composer`.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            `$composer`.skipToGroupEnd()
        }
    }
}
