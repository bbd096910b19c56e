/*
 * Turns a raw message list into what the open chat displays. It first filters messages by expiry
 * and schedule against the current clock, then replaces encrypted bodies with decrypted text. The
 * peer's public key comes from the user list and is looked up only for direct chats; in other
 * chats it stays null.
 */
package com.example.ui.viewmodel

import com.example.R
import com.example.core.CryptoIdentityHelper
import com.example.data.model.ChatMessage
import com.example.data.model.ChatRoom
import com.example.data.model.ChatType
import com.example.data.model.UiState
import com.example.data.model.UserProfile

/** Hides expired and not-yet-due messages and decrypts encrypted ones with the direct peer's public key. */
internal class ActiveMessagesMapper(
    private val chat: ChatRoom,
    private val model: DlChatViewModel,
) {

    suspend operator fun invoke(
        rawMessages: List<ChatMessage>,
        usersState: UiState<List<UserProfile>>,
    ): UiState<List<ChatMessage>> {
        val users =
            (usersState as? UiState.Success)?.data ?: emptyList()
        // The peer is the first member other than the current user, so a direct chat holding only
        // the current user gives null.
        val peerUid =
            if (ChatType.fromRaw(chat.type) == ChatType.DIRECT) {
                chat.memberUids.firstOrNull { it != model.currentUserId }
            } else null
        val peerPk =
            users.find { it.userId == peerUid }?.publicKeyBase64
        val now = System.currentTimeMillis()
        // Scheduled messages stay visible to their sender before they are due.
        val visible = rawMessages.filter { msg ->
            val expiresAt = msg.expiresAtEpochMs
            val scheduledFor = msg.scheduledForEpochMs
            val notExpired = expiresAt == null || expiresAt > now
            // Example: with now at 1000, a message due at 2000 from someone else is hidden, while
            // a message expiring at exactly 1000 is already gone.
            val due = scheduledFor == null || scheduledFor <= now || msg.senderId == model.currentUserId
            notExpired && due
        }
        return UiState.Success(
            visible.map { msg ->
                var m = msg
                // Without an app context every message passes through unchanged, whether encrypted
                // or not.
                val context = model.appContext ?: return@map m
                // Messages deleted for everyone, and ones with a null or blank ciphertext, keep
                // their stored text.
                if (m.encrypted && !m.deletedForEveryone) {
                    val ct = m.ciphertextBase64
                    if (!ct.isNullOrBlank()) {
                        val plain =
                            CryptoIdentityHelper.decryptForDirectPeer(
                                context,
                                model.currentUserId,
                                chat.id,
                                peerPk,
                                ct,
                                m.ivBase64,
                            )
                        // A failed decryption shows the localized key-mismatch notice in place of
                        // the text.
                        m =
                            if (plain != null) {
                                m.copy(text = plain)
                            } else {
                                m.copy(
                                    text = model.s(R.string.vm_encrypted_key_mismatch),
                                )
                            }
                    }
                }
                m
            },
        )
    }
}
