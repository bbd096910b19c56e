/*
 * Describes a text note saved by one user, stored as a Firestore document whose id fills id.
 */
package com.example.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * sourceMessageId may stay null, noteCategory defaults to SAVED, and null timestamps get server
 * time on write.
 */
@IgnoreExtraProperties
data class SavedMessage(
    @DocumentId val id: String = "",
    val ownerUid: String = "",
    val text: String = "",
    val sourceChatName: String = "",
    val sourceMessageId: String? = null,
    val noteCategory: String = "SAVED",
    @ServerTimestamp
    val createdAt: Timestamp? = null,
    @ServerTimestamp
    val updatedAt: Timestamp? = null
)
