package com.example.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * Single story item.
 * Optional [mediaDataBase64] holds media content encoded as Base64.
 */
@IgnoreExtraProperties
data class StoryItem(
    @DocumentId val id: String = "",
    val authorId: String = "",
    val authorName: String = "",
    val type: String = "TEXT",
    val text: String = "",
    /** Background color as a hex string. */
    val backgroundHex: String = "#00E5FF",
    val mediaDataBase64: String? = null,
    val viewedBy: List<String> = emptyList(),
    val reactions: Map<String, String> = emptyMap(),
    val hiddenFromUids: List<String> = emptyList(),
    val discoverable: Boolean = true,
    val expiresAtEpochMs: Long = 0L,
    @ServerTimestamp val createdAt: Timestamp? = null,
    @ServerTimestamp val updatedAt: Timestamp? = null
)
