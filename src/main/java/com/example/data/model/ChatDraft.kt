/*
 * Firestore document model holding one owner's draft text for a chat, with an optional reply
 * target and a client-side epoch-millisecond update time.
 */
package com.example.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * Defaults on every property give Firestore a no-argument constructor; the document ID fills id,
 * unknown stored fields are ignored, and null timestamps get server time on write.
 */
@IgnoreExtraProperties
data class ChatDraft(
    @DocumentId
    val id: String = "",
    val ownerUid: String = "",
    val chatId: String = "",
    val draftText: String = "",
    val replyToId: String? = null,
    val updatedAtEpochMs: Long = 0L,
    @ServerTimestamp val createdAt: Timestamp? = null,
    @ServerTimestamp val updatedAt: Timestamp? = null
)
