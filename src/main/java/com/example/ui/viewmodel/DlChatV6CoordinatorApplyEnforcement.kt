/*
 * Applies an enforcement to a target account through the repository and reports the outcome as a
 * banner. The caller's current staff role and the permanent-approval flag are passed through
 * unchanged.
 */
package com.example.ui.viewmodel

import com.example.data.model.DlAccountStatus
import com.example.data.model.DlFeatureRestriction
import com.example.data.model.DlRestrictionDuration
import com.example.data.repository.TrustSafetyRepository

suspend fun applyEnforcement(
    repository: TrustSafetyRepository,
    targetUid: String,
    targetStatus: DlAccountStatus,
    selectedFeatures: Set<DlFeatureRestriction>,
    duration: DlRestrictionDuration,
    customHours: Int,
    reasonCode: String,
    reasonSummary: String,
    coordinator: DlChatV6Coordinator,
    humanApprovedPermanent: Boolean,
) {
    // This function only reads the role and forwards it; it makes no permission check of its own.
    val role = coordinator.staffRoleState.value
    repository.applyEnforcement(
        targetUid,
        targetStatus,
        selectedFeatures,
        duration,
        customHours,
        reasonCode,
        reasonSummary,
        role,
        humanApprovedPermanent,
    ).onSuccess {
        // The banner names the status that was requested, not a value returned by the repository.
        coordinator.onBanner("Updated enforcement: ${targetStatus.label}.")
    }.onFailure {
        coordinator.onBanner(it.message ?: "Couldn't apply enforcement.")
    }
}
