/*
 * Confirms a pairing from a scanned QR payload, registers the device, and reports the result as a
 * banner.
 */
package com.example.ui.viewmodel

import com.example.R
import com.example.core.ParsedDlQrPayload
import com.example.data.repository.LinkedDevicesRepository

internal suspend fun DlChatV3Coordinator.runConfirmScannedPairingQr(
    repository: LinkedDevicesRepository,
    parsed: ParsedDlQrPayload.PairingQr,
) {
    // The parsed session id and token are passed as they are, without trimming. Success clears any
    // active challenge, whatever its session.
    repository.confirmPairingAndRegisterDevice(parsed.sessionId, parsed.rawToken).fold(
        onSuccess = {
            _activeChallenge.value = null
            onBanner(s(R.string.vm_qr_paired))
        },
        onFailure = {
            onBanner(it.message ?: s(R.string.v3_qr_confirm_failed))
        },
    )
}
