/*
 * Maps a Firestore contact request from sender to receiver, with names, optional message and
 * status.
 */
package com.example.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * Status defaults to PENDING when the stored document lacks it; id comes from the document ID.
 */
@IgnoreExtraProperties
data class ContactRequest(
    @DocumentId
    val id: String = "",
    val senderId: String = "",
    val senderName: String = "",
    val senderUsername: String = "",
    val receiverId: String = "",
    val receiverName: String = "",
    val status: String = "PENDING",
    val message: String? = null,
    @ServerTimestamp
    val createdAt: Timestamp? = null,
    @ServerTimestamp
    val updatedAt: Timestamp? = null
)
