/*
 * Sends a picked photo as an IMAGE chat message: the image is compressed to Base64, stored inline
 * with its name, type and size, and any problem is shown in the status banner.
 */
package com.example.ui.viewmodel

import android.content.Context
import android.net.Uri
import com.example.R
import com.example.core.ImageUtils
import com.example.core.LocalStorageManager
import com.example.data.model.ChatRoom

internal suspend fun DlChatViewModel.sendImageMessage(
    context: Context,
    uri: Uri,
    chat: ChatRoom,
    meName: String,
    caption: String,
) {
    val base64Data = ImageUtils.compressUriToBase64(context, uri)
    // A null result stops the send before any metadata is read or any network call is made.
    if (base64Data == null) {
        _statusBanner.value = s(R.string.vm_photo_large_disclosure)
        return
    }
    val metadata = LocalStorageManager.readUriMetadata(context, uri)
    // A blank or whitespace-only caption is replaced by fallback text, so the message body is
    // never empty.
    val safeCaption = caption.ifBlank { s(R.string.vm_shared_image_fallback) }
    chatRepository.sendMessage(
        chat = chat,
        senderName = meName,
        messageType = "IMAGE",
        text = safeCaption,
        mediaBase64 = base64Data,
        audioUrl = "INLINE_FIRESTORE_IMAGE",
        fileDisplayName = metadata.displayName,
        fileMimeType = metadata.mimeType,
        fileSizeBytes = metadata.sizeBytes,
    ).onFailure { _statusBanner.value = it.message ?: s(R.string.vm_image_upload_failed) }
}
