/*
 * Saves the user's WhatsApp notice preference and shows a banner with the outcome.
 */
package com.example.ui.viewmodel

import com.example.data.repository.TrustSafetyRepository

suspend fun DlChatV6Coordinator.updateWhatsAppOptIn(
    repository: TrustSafetyRepository,
    enabled: Boolean,
) {
    val result = repository.updateWhatsAppOptIn(enabled)
    // The success text follows the requested value, so false shows the opted-out message.
    result.onSuccess { onBanner(if (enabled) "WhatsApp support notices enabled." else "WhatsApp support notices opted out.") }
    result.onFailure { onBanner(it.message ?: "Couldn't update WhatsApp preference.") }
}
