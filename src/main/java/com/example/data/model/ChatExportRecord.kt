/*
 * Firestore document model recording one chat export: owner, chat, title, format (JSON unless
 * set), item count and size in bytes.
 */
package com.example.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * The document ID fills id and extra stored fields are skipped on read; a null createdAt or
 * updatedAt is replaced with server time when written.
 */
@IgnoreExtraProperties
data class ChatExportRecord(
    @DocumentId
    val id: String = "",
    val ownerUid: String = "",
    val chatId: String = "",
    val chatTitle: String = "",
    val format: String = "JSON",
    val itemCount: Int = 0,
    val sizeBytes: Long = 0L,
    @ServerTimestamp val createdAt: Timestamp? = null,
    @ServerTimestamp val updatedAt: Timestamp? = null
)
