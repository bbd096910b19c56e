/*
 * Confirms a pairing from a hand-entered session id and token, registers the device, and reports
 * the result as a banner.
 */
package com.example.ui.viewmodel

import com.example.R
import com.example.data.repository.LinkedDevicesRepository

internal suspend fun DlChatV3Coordinator.runConfirmManualPairing(
    repository: LinkedDevicesRepository,
    rawSessionId: String,
    rawToken: String,
) {
    // Trimming removes stray whitespace from typed or pasted input before it reaches the
    // repository.
    val sessionId = rawSessionId.trim()
    val token = rawToken.trim()
    // Success clears the active challenge whatever session it held.
    repository.confirmPairingAndRegisterDevice(sessionId, token).fold(
        onSuccess = {
            _activeChallenge.value = null
            onBanner(s(R.string.v3_manual_paired))
        },
        onFailure = {
            onBanner(it.message ?: s(R.string.v3_manual_pair_failed))
        },
    )
}
