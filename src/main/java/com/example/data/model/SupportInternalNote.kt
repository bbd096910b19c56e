/*
 * Maps a Firestore document holding an internal note tied to a ticket by ticketId. Every property
 * has a default, so Firestore can build it without constructor arguments.
 */
package com.example.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * Stored fields with no matching property are skipped on read, and null timestamps take the
 * server's write time.
 */
@IgnoreExtraProperties
data class SupportInternalNote(
    @DocumentId val id: String = "",
    val ticketId: String = "",
    val authorUid: String = "",
    val authorName: String = "",
    val note: String = "",
    @ServerTimestamp val createdAt: Timestamp? = null,
    @ServerTimestamp val updatedAt: Timestamp? = null
)
