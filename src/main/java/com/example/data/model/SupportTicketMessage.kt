/*
 * Holds one support ticket message as read from or written to Firestore; defaults on every
 * property give the no-argument constructor that deserialization needs.
 */
package com.example.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * The id comes from the document ID, and null timestamps are filled in by the server on write.
 */
@IgnoreExtraProperties
data class SupportTicketMessage(
    @DocumentId
    val id: String = "",
    val ticketId: String = "",
    val senderId: String = "",
    val senderName: String = "",
    val senderRole: String = "USER",
    val body: String = "",
    @ServerTimestamp
    val createdAt: Timestamp? = null,
    @ServerTimestamp
    val updatedAt: Timestamp? = null
)
