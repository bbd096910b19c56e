/*
 * Saves the creator name, niche and membership flag through the repository, then reports success
 * or the failure message as a coordinator banner.
 */
package com.example.ui.viewmodel

import com.example.data.repository.BusinessEcosystemRepository

suspend fun upsertCreatorProfile(
    repo: BusinessEcosystemRepository,
    creatorName: String,
    niche: String,
    membershipEnabled: Boolean,
    coordinator: DlChatEcosystemCoordinator
) {
    val res = repo.upsertCreatorProfile(creatorName, niche, membershipEnabled)
    if (res.isSuccess) coordinator.onBanner("Creator studio profile updated.")
    res.exceptionOrNull()?.let { e -> coordinator.onBanner(e.message ?: "Could not save creator profile.") }
}
