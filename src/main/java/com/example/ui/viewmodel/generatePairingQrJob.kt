/*
 * Asks the linked-devices repository for a pairing challenge for this device, publishes it on the
 * coordinator's active-challenge state and reports the result as a banner.
 */
package com.example.ui.viewmodel

import com.example.R
import com.example.data.repository.LinkedDevicesRepository

suspend fun generatePairingQrJob(
    repo: LinkedDevicesRepository,
    deviceName: String,
    deviceType: String,
    osName: String,
    browserName: String,
    coordinator: DlChatV3Coordinator
) {
    // Failure leaves any earlier challenge untouched and shows the error message, or a fallback
    // string when it has none.
    repo.createPairingChallenge(
        targetDeviceName = deviceName,
        targetDeviceType = deviceType,
        targetOs = osName,
        targetBrowser = browserName
    ).onSuccess { challenge ->
        coordinator._activeChallenge.value = challenge
        coordinator.onBanner(coordinator.s(R.string.v3_qr_created))
    }.onFailure { e ->
        coordinator.onBanner(e.message ?: coordinator.s(R.string.v3_qr_create_failed))
    }
}
