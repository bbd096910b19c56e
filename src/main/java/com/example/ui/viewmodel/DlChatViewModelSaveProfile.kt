/*
 * Saves the user's profile by compressing an optional avatar to Base64, sending every field to the
 * workspace repository in one update, and reporting the outcome on the status banner.
 */
package com.example.ui.viewmodel

import android.content.Context
import android.net.Uri
import com.example.R
import com.example.core.ImageUtils

suspend fun DlChatViewModel.saveProfile(
    avatarUri: Uri?,
    username: String,
    displayName: String,
    bio: String,
    avatarColor: String,
    onlineStatus: String,
    showLastSeen: Boolean,
    showOnline: Boolean,
    readReceipts: Boolean,
    discoverable: Boolean,
    twoFactorEnabled: Boolean?,
    profilePhotoVisibility: String?,
    statusMessage: String?,
    context: Context
) {
    // A null avatarUri skips encoding and passes null as avatarBase64; 360 is the size argument
    // given to compressUriToBase64.
    val avatarBase64 = avatarUri?.let { uri ->
        ImageUtils.compressUriToBase64(context, uri, 360)
    }
    // The showLastSeen and showOnline flags go out under different names, lastSeenVisible and
    // onlineVisibility.
    val result = workspaceRepository.updateProfile(
        username = username,
        displayName = displayName,
        bio = bio,
        avatarColor = avatarColor,
        photoDataBase64 = avatarBase64,
        onlineStatus = onlineStatus,
        showLastSeen = showLastSeen,
        showOnline = showOnline,
        readReceipts = readReceipts,
        discoverable = discoverable,
        twoFactorEnabled = twoFactorEnabled,
        profilePhotoVisibility = profilePhotoVisibility,
        statusMessage = statusMessage
    )
    if (result.isSuccess) {
        _statusBanner.value = s(R.string.vm_profile_saved)
    }
    // On failure the exception's own message is shown, or the generic failure string when that
    // message is null.
    result.exceptionOrNull()?.let { e ->
        _statusBanner.value = e.message ?: s(R.string.vm_profile_failed)
    }
}
