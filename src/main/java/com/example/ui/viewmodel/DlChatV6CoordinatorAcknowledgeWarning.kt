/*
 * Acknowledges a warning through the repository and reports the outcome as a coordinator banner,
 * using the failure's own message when it has one.
 */
package com.example.ui.viewmodel

import com.example.data.repository.TrustSafetyRepository

suspend fun acknowledgeWarning(
    repository: TrustSafetyRepository,
    warningId: String,
    coordinator: DlChatV6Coordinator,
) {
    repository.acknowledgeWarning(warningId)
        .onSuccess { coordinator.onBanner("Warning acknowledged.") }
        .onFailure { coordinator.onBanner(it.message ?: "Couldn't acknowledge warning.") }
}
