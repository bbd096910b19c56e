/*
 * Rotates one device's session token and shows a banner naming the device on success.
 */
package com.example.ui.viewmodel

import com.example.R
import com.example.data.model.DeviceSession
import com.example.data.repository.LinkedDevicesRepository

suspend fun DlChatV3Coordinator.rotateDeviceTokenTask(repo: LinkedDevicesRepository, device: DeviceSession) {
    // The rotation count is taken from this DeviceSession snapshot, not re-read before the call.
    val outcome = repo.rotateDeviceSessionToken(device.id, device.tokenRotationCount)
    outcome.onSuccess {
        onBanner(s(R.string.v3_token_rotated, device.deviceName))
    }
    outcome.onFailure { error ->
        onBanner(error.message ?: s(R.string.v3_token_rotate_failed))
    }
}
