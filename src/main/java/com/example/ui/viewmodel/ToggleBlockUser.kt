/*
 * Flips a user's blocked flag in the stored contact and posts the outcome as status banner text.
 */
package com.example.ui.viewmodel

import com.example.R
import com.example.data.model.ContactEntry
import com.example.data.model.UserProfile

internal suspend fun DlChatViewModel.toggleBlockUser(existing: ContactEntry?, user: UserProfile) {
    // A missing entry counts as unblocked, so the first toggle blocks.
    val nextBlocked = !(existing?.blocked ?: false)
    // Favorite is carried over unchanged, defaulting to false without an entry.
    val result = workspaceRepository.upsertContact(user.userId, user.displayName, user.username, existing?.favorite ?: false, nextBlocked)
    result.onSuccess {
        _statusBanner.value = if (nextBlocked) s(R.string.vm_user_blocked, user.displayName) else s(R.string.vm_user_unblocked, user.displayName)
    }
    result.onFailure {
        _statusBanner.value = it.message ?: s(R.string.vm_contact_update_failed)
    }
}
