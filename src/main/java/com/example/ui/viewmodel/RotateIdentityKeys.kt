/*
 * Rotates the current user's identity key locally, then pushes the new key material to the
 * workspace repository; when that fails, the previous key is stored again.
 */
package com.example.ui.viewmodel

import android.content.Context
import com.example.R
import com.example.core.CryptoIdentityHelper

internal suspend fun DlChatViewModel.rotateIdentityKeysAndReport(context: Context) {
    val previous = CryptoIdentityHelper.storedKeySlot(context, currentUserId)
    val material = CryptoIdentityHelper.rotateIdentityKey(context, currentUserId)
    // The success banner shows the new key version, and a failure shows the error's own message
    // when it has one.
    workspaceRepository.updateIdentityKey(material).fold(
        onSuccess = {
            _statusBanner.value = s(R.string.vm_keys_rotated, material.keyVersion)
        },
        onFailure = { error ->
            // The server keeps the old public key, so the old private key comes back with it.
            CryptoIdentityHelper.restoreKeySlot(context, currentUserId, previous)
            _statusBanner.value = error.message ?: s(R.string.vm_keys_sync_failed)
        },
    )
}
