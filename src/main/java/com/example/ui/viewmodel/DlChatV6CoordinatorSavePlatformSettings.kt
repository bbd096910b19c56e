/*
 * Saves the platform runtime settings under the caller's current staff role and shows a banner
 * with the outcome.
 */
package com.example.ui.viewmodel

import com.example.data.model.PlatformRuntimeSettings
import com.example.data.repository.TrustSafetyRepository

suspend fun savePlatformSettingsAction(
    repository: TrustSafetyRepository,
    settings: PlatformRuntimeSettings,
    coordinator: DlChatV6Coordinator,
) {
    repository.savePlatformSettings(settings, coordinator.staffRoleState.value)
        .onSuccess { coordinator.onBanner("Platform settings saved.") }
        .onFailure { coordinator.onBanner(it.message ?: "Couldn't save platform settings.") }
}
