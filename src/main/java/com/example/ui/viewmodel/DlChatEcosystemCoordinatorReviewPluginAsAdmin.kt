/*
 * Applies an admin review status and note to a plugin listing, then shows one banner with the
 * outcome.
 */
package com.example.ui.viewmodel

import com.example.data.model.PluginListing
import com.example.data.repository.DeveloperEcosystemRepository

suspend fun DlChatEcosystemCoordinator.reviewPluginAsAdmin(
    repository: DeveloperEcosystemRepository,
    listing: PluginListing,
    nextStatus: String,
    note: String
) {
    val res = repository.reviewPluginAsAdmin(listing, nextStatus, note)
    if (res.isSuccess) {
        // The note is passed to the repository but does not appear in the banner.
        onBanner("Plugin status set to $nextStatus.")
    } else {
        onBanner(res.exceptionOrNull()?.message ?: "Could not update plugin review.")
    }
}
