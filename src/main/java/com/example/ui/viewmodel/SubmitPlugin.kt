/*
 * Submits a plugin's name, summary, version and requested permissions to the repository, then
 * reports success or the failure's message as a coordinator banner.
 */
package com.example.ui.viewmodel

import com.example.data.repository.DeveloperEcosystemRepository

suspend fun submitPlugin(
    repo: DeveloperEcosystemRepository,
    name: String,
    summary: String,
    version: String,
    permissions: List<String>,
    coordinator: DlChatEcosystemCoordinator
) {
    val res = repo.submitPlugin(name, summary, version, permissions)
    if (res.isSuccess) coordinator.onBanner("Plugin submitted for review.")
    res.exceptionOrNull()?.let { e -> coordinator.onBanner(e.message ?: "Could not submit plugin.") }
}
