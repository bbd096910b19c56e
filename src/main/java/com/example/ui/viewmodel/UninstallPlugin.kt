/*
 * Removes the plugin with the given id through the repository, then shows a success banner or the
 * failure message on the coordinator.
 */
package com.example.ui.viewmodel

import com.example.data.repository.DeveloperEcosystemRepository

suspend fun uninstallPlugin(
    repo: DeveloperEcosystemRepository,
    pluginId: String,
    coordinator: DlChatEcosystemCoordinator
) {
    val res = repo.uninstallPlugin(pluginId)
    if (res.isSuccess) coordinator.onBanner("Plugin uninstalled.")
    res.exceptionOrNull()?.let { e -> coordinator.onBanner(e.message ?: "Could not uninstall plugin.") }
}
