/*
 * Saves a verified phone number as a linked profile through the repository and shows a banner for
 * either success or failure.
 */
package com.example.ui.viewmodel

import com.example.data.repository.TrustSafetyRepository

suspend fun DlChatV6Coordinator.syncLinkedPhoneProfile(
    repository: TrustSafetyRepository,
    phoneE164: String,
    countryCode: String,
    dialCode: String,
    whatsappOptIn: Boolean,
) {
    val result = repository.savePhoneAuthProfile(
        phoneE164,
        countryCode,
        dialCode,
        "FIREBASE_SMS",
        "LINKED",
        whatsappOptIn,
    )
    result.onSuccess { onBanner("Phone number verified & linked to your account.") }
    // A failure whose message is null falls back to fixed text.
    result.onFailure { onBanner(it.message ?: "Couldn't save linked phone profile.") }
}
