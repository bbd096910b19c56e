/*
 * Adds a member to a business team through the repository and reports success or failure as a
 * banner.
 */
package com.example.ui.viewmodel

import com.example.data.repository.BusinessEcosystemRepository

internal suspend fun DlChatEcosystemCoordinator.addTeamMemberJob(
    repository: BusinessEcosystemRepository,
    businessId: String,
    targetUserId: String,
    displayName: String,
    role: String,
    department: String,
) {
    // A null failure message falls back to fixed text.
    repository.addTeamMember(businessId, targetUserId, displayName, role, department)
        .onSuccess { onBanner("Team member added.") }
        .onFailure { onBanner(it.message ?: "Could not add member.") }
}
