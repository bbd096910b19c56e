/*
 * Immutable record mapped to and from one Firestore member document.
 */
package com.example.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties

/**
 * A document lacking role, department or active reads as "AGENT", "General" and true, so a partial
 * record yields an active member; id is filled from the document ID.
 */
@IgnoreExtraProperties
data class BusinessMember(
    @DocumentId
    val id: String = "",
    val businessId: String = "",
    val ownerUid: String = "",
    val userId: String = "",
    val displayName: String = "",
    val role: String = "AGENT",
    val department: String = "General",
    val active: Boolean = true,
    val createdAt: Timestamp? = null,
    val updatedAt: Timestamp? = null
)
