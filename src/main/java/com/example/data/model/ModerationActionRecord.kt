/*
 * Maps one Firestore document recording a moderation action: the case, the target, the acting user
 * and their role, and the action taken.
 */
package com.example.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * Defaults let Firestore construct it without arguments, and timestamps left null are set by the
 * server when written.
 */
@IgnoreExtraProperties
data class ModerationActionRecord(
    @DocumentId
    val id: String = "",
    val caseId: String = "",
    val targetUid: String = "",
    val actorUid: String = "",
    val actorRole: String = "",
    val actionType: String = "",
    val notes: String = "",
    @ServerTimestamp
    val createdAt: Timestamp? = null,
    @ServerTimestamp
    val updatedAt: Timestamp? = null,
)
