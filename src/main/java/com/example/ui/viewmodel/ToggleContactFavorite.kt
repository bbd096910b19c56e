/*
 * Flips a user's favorite flag in the stored contact and posts the outcome as status banner text.
 */
package com.example.ui.viewmodel

import com.example.R
import com.example.data.model.ContactEntry
import com.example.data.model.UserProfile

internal suspend fun DlChatViewModel.toggleContactFavorite(existing: ContactEntry?, user: UserProfile) {
    // A missing entry counts as not favorite, so the first toggle adds it.
    val nextFavorite = !(existing?.favorite ?: false)
    // Blocked is carried over unchanged, defaulting to false without an entry.
    val result = workspaceRepository.upsertContact(user.userId, user.displayName, user.username, nextFavorite, existing?.blocked ?: false)
    result.onSuccess {
        _statusBanner.value = if (nextFavorite) s(R.string.vm_fav_added, user.displayName) else s(R.string.vm_fav_removed, user.displayName)
    }
    result.onFailure {
        _statusBanner.value = it.message ?: s(R.string.vm_contact_update_failed)
    }
}
