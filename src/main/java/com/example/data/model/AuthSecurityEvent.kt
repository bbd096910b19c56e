/*
 * Holds one authentication security event for a user as a Firestore document, noting channel,
 * target, outcome and detail.
 */
package com.example.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * A document lacking success reads back as true through its default, and null timestamps are
 * filled with server time on write.
 */
@IgnoreExtraProperties
data class AuthSecurityEvent(
    @DocumentId val id: String = "",
    val userId: String = "",
    val eventType: String = "",
    val channel: String = "",
    val maskedTarget: String = "",
    val success: Boolean = true,
    val detail: String = "",
    @ServerTimestamp val createdAt: Timestamp? = null,
    @ServerTimestamp val updatedAt: Timestamp? = null,
)
