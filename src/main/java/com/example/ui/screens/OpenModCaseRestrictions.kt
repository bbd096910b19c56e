/*
 * Produces a click handler that, on each call, copies the case's targetUid into the shared
 * restriction-target state and selects RESTRICTIONS_WARNINGS; building it changes nothing until it
 * is invoked.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import com.example.data.model.ModerationCase

/**
 * Sub-screen opener: seed the restrictions target uid from a
 * moderation case and route to the `RESTRICTIONS_WARNINGS`
 * section.
 */
internal fun OpenModCaseRestrictions(
    modCase: ModerationCase,
    restrictionTargetUid: MutableState<String>,
    activeSection: MutableState<AdminDashboardSection>
): () -> Unit {
    return {
        restrictionTargetUid.value = modCase.targetUid
        activeSection.value = AdminDashboardSection.RESTRICTIONS_WARNINGS
    }
}
