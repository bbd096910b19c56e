/*
 * Revokes every linked device except the current one and reports the outcome as a banner.
 */
package com.example.ui.viewmodel

import com.example.R
import com.example.data.repository.LinkedDevicesRepository

suspend fun DlChatV3Coordinator.revokeAllOtherDevicesTask(repo: LinkedDevicesRepository) {
    val outcome = repo.revokeAllOtherDevices(currentDeviceId)
    // On success, the repository's returned count fills the banner's format argument.
    outcome.onSuccess { count ->
        onBanner(s(R.string.vm_devices_revoked_others, count))
    }
    outcome.onFailure { error ->
        onBanner(error.message ?: s(R.string.v3_bulk_revoke_failed))
    }
}
