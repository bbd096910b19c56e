/*
 * Maps one support request document from Firestore; status defaults to OPEN and staffReply starts
 * empty.
 */
package com.example.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties

/**
 * Stored fields with no matching property are ignored, and id is filled from the document ID
 * rather than a field.
 */
@IgnoreExtraProperties
data class DeveloperSupportTicket(
    @DocumentId val id: String = "",
    val ownerUid: String = "",
    val subject: String = "",
    val category: String = "API",
    val message: String = "",
    val status: String = "OPEN",
    val staffReply: String = "",
    val createdAt: Timestamp? = null,
    val updatedAt: Timestamp? = null
)
