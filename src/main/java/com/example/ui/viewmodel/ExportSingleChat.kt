/*
 * Exports one chat to a chosen Uri. It formats the messages on the Default dispatcher and writes
 * them as UTF-8 on the IO dispatcher. It records the export if a linked repository exists, then
 * reports the result in a banner.
 */
package com.example.ui.viewmodel

import android.content.Context
import android.net.Uri
import com.example.R
import com.example.data.model.ChatMessage
import com.example.data.model.ChatRoom
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.text.Charsets

internal suspend fun DlChatV3Coordinator.exportSingleChat(
    chat: ChatRoom,
    format: String,
    messages: List<ChatMessage>,
    context: Context,
    uri: Uri,
) {
    try {
        val title = chat.resolveTitle(currentUserId)
        val content = withContext(Dispatchers.Default) {
            chatRepository.formatChatExport(title, messages, format)
        }
        val bytes = content.toByteArray(Charsets.UTF_8)
        withContext(Dispatchers.IO) {
            val stream = context.contentResolver.openOutputStream(uri)
                ?: throw IllegalStateException(s(R.string.v3_export_failed))
            stream.use { it.write(bytes) }
        }
        // The size is the encoded byte count, so non-ASCII text counts more than its character
        // length. This step is skipped when linkedRepo is null.
        linkedRepo?.recordChatExport(chat.id, title, format, messages.size, bytes.size.toLong())
        onBanner(s(R.string.vm_chat_exported, title, messages.size))
    } catch (e: Exception) {
        // Cancellation must propagate instead of being reported as an export failure
        if (e is CancellationException) {
            throw e
        }
        // Any failure, including a null stream, ends here with its message.
        onBanner(e.message ?: s(R.string.v3_export_failed))
    }
}
