/*
 * Maps a Firestore support-request document. Status, category and priority are kept as raw
 * strings, and SupportPriority.fromRaw can turn the priority string into its enum. Defaults let
 * Firestore construct it without arguments.
 */
package com.example.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * Unknown stored fields are skipped on read. A null createdAt or updatedAt takes the server time
 * on write, while lastMessageAtEpochMs is a plain Long that defaults to 0.
 */
@IgnoreExtraProperties
data class SupportTicket(
    @DocumentId
    val id: String = "",
    val userId: String = "",
    val userName: String = "",
    val userPhoneOrEmail: String = "",
    val category: String = "GENERAL_INQUIRY",
    val subject: String = "",
    val description: String = "",
    val status: String = "OPEN",
    val priority: String = "NORMAL",
    val assignedAgentUid: String = "",
    val assignedAgentName: String = "",
    val lastMessageText: String = "",
    val lastMessageAtEpochMs: Long = 0L,
    val whatsappOptIn: Boolean = false,
    @ServerTimestamp
    val createdAt: Timestamp? = null,
    @ServerTimestamp
    val updatedAt: Timestamp? = null
)
