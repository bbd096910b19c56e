/*
 * Sends extra details for one appeal, without any staff role, and shows the outcome on the
 * coordinator's banner.
 */
package com.example.ui.viewmodel

import com.example.data.repository.TrustSafetyRepository

class ProvideAppealAdditionalInfoAction(
    private val repository: TrustSafetyRepository,
    private val appealId: String,
    private val info: String,
    private val coordinator: DlChatV6Coordinator,
) {
    suspend fun run() {
        val result = repository.provideAppealAdditionalInfo(appealId, info)
        result.onSuccess {
            coordinator.onBanner.invoke("Additional details sent to reviewers.")
        }
        // An exception with a null message falls back to the fixed text.
        result.onFailure { e ->
            coordinator.onBanner.invoke(e.message ?: "Couldn't update appeal.")
        }
    }
}
