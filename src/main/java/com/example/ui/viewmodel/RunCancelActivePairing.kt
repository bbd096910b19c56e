/*
 * Cancels a pairing session through the repository and reports the outcome to the user as a
 * banner.
 */
package com.example.ui.viewmodel

import com.example.R
import com.example.data.repository.LinkedDevicesRepository

internal suspend fun DlChatV3Coordinator.runCancelActivePairing(repository: LinkedDevicesRepository, sessionId: String) {
    // On success, the active challenge is cleared only if it belongs to this session. Cancelling
    // another session leaves it shown.
    repository.cancelPairingSession(sessionId).fold(
        onSuccess = {
            if (_activeChallenge.value?.sessionId == sessionId) _activeChallenge.value = null
            onBanner(s(R.string.vm_qr_cancelled))
        },
        onFailure = {
            onBanner(it.message ?: s(R.string.common_cancel))
        },
    )
}
