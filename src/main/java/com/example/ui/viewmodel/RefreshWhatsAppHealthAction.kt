/*
 * Asks the repository to refresh WhatsApp health under the current staff role and shows the result
 * on the coordinator's banner.
 */
package com.example.ui.viewmodel

import com.example.data.repository.TrustSafetyRepository

class RefreshWhatsAppHealthAction(
    private val repository: TrustSafetyRepository,
    private val coordinator: DlChatV6Coordinator,
) {
    suspend fun run() {
        val result = repository.refreshWhatsAppHealthFromBackend(coordinator.staffRoleState.value)
        // On success, the returned config's connectionStatus is shown as it stands.
        result.onSuccess { cfg ->
            coordinator.onBanner.invoke("WhatsApp status: ${cfg.connectionStatus}")
        }
        result.onFailure { e ->
            coordinator.onBanner.invoke(e.message ?: "Couldn't reach WhatsApp backend health endpoint.")
        }
    }
}
