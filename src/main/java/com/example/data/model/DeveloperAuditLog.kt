/*
 * Holds one Firestore audit-log entry linking an owner uid, an action and its target.
 */
package com.example.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties

/**
 * Unknown document fields are skipped during mapping.
 */
@IgnoreExtraProperties
data class DeveloperAuditLog(
    @DocumentId
    val id: String = "",
    val ownerUid: String = "",
    val action: String = "",
    val targetId: String = "",
    val summary: String = "",
    val createdAt: Timestamp? = null
)
