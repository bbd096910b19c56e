/*
 * Installs or toggles a plugin through the developer repository on the coordinator scope, then
 * banners the plugin name with "enabled" or "paused", chosen by the requested flag.
 */
package com.example.ui.viewmodel

import com.example.data.model.PluginListing
import kotlinx.coroutines.launch

fun DlChatEcosystemCoordinator.installOrTogglePlugin(plugin: PluginListing, enabled: Boolean): kotlinx.coroutines.Job {
    val repo = developerEcosystemRepository
    return scope.launch {
        repo.installOrTogglePlugin(plugin, enabled)
            .onSuccess { onBanner("${plugin.name}${if (enabled) " enabled." else " paused."}") }
            .onFailure { onBanner(it.message ?: "Could not update plugin.") }
    }
}
