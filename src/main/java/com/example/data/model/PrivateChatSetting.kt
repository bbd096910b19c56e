/*
 * Holds one user's per-chat flags (hidden, locked, pin sort order) as a Firestore document, with
 * the document id filled into id.
 */
package com.example.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * Unknown stored fields are skipped, and timestamps left null get server time on write.
 */
@IgnoreExtraProperties
data class PrivateChatSetting(
    @DocumentId val id: String = "",
    val ownerUid: String = "",
    val chatId: String = "",
    val hidden: Boolean = false,
    val locked: Boolean = false,
    val pinnedSortOrder: Int = 0,
    @ServerTimestamp
    val createdAt: Timestamp? = null,
    @ServerTimestamp
    val updatedAt: Timestamp? = null
)
