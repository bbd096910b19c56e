/*
 * Firestore document model for one forum topic of a group, stored under chats/{chatId}/topics.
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
data class ChatTopic(
    @DocumentId
    val id: String = "",
    val chatId: String = "",
    val creatorId: String = "",
    val title: String = "",
    val iconEmoji: String = "💬",
    val closed: Boolean = false,
    val messageCount: Int = 0,
    @ServerTimestamp
    val createdAt: Timestamp? = null,
    @ServerTimestamp
    val updatedAt: Timestamp? = null
)
