/*
 * Renames a linked device through the repository and shows a banner for success or failure.
 */
package com.example.ui.viewmodel

import com.example.R
import com.example.data.repository.LinkedDevicesRepository

suspend fun DlChatV3Coordinator.renameDeviceTask(repo: LinkedDevicesRepository, deviceId: String, newName: String) {
    val outcome = repo.renameDevice(deviceId, newName)
    outcome.onSuccess {
        onBanner(s(R.string.vm_device_renamed))
    }
    // A failure without a message falls back to the generic rename-failed text.
    outcome.onFailure { error ->
        onBanner(error.message ?: s(R.string.v3_rename_failed))
    }
}
