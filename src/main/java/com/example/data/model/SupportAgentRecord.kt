/*
 * Holds one support agent as a Firestore document, with defaults on every field so the SDK can
 * build it from any stored document.
 */
package com.example.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * Fields in the document with no matching property are skipped rather than failing the mapping.
 */
@IgnoreExtraProperties
data class SupportAgentRecord(
    @DocumentId val id: String = "",
    val userId: String = "",
    val displayName: String = "",
    val specialty: String = "General",
    val availabilityStatus: String = "ONLINE",
    val activeTicketCount: Int = 0,
    @ServerTimestamp val createdAt: Timestamp? = null,
    @ServerTimestamp val updatedAt: Timestamp? = null
)
