/*
 * Maps a Firestore moderation case document that groups report IDs against one target and tracks
 * triage, assignment and resolution.
 */
package com.example.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * Unknown stored fields are ignored on read and absent ones keep their defaults, so a bare
 * document reads as an OPEN, NORMAL-priority USER case.
 */
@IgnoreExtraProperties
data class ModerationCase(
    @DocumentId
    val id: String = "",
    val targetUid: String = "",
    val targetType: String = "USER",
    val category: String = "OTHER",
    val priority: String = "NORMAL",
    val status: String = "OPEN",
    val reportIds: List<String> = emptyList(),
    val assignedModeratorUid: String = "",
    val aiTriageSummary: String = "",
    val recommendedAction: String = "",
    val resolutionSummary: String = "",
    @ServerTimestamp
    val createdAt: Timestamp? = null,
    @ServerTimestamp
    val updatedAt: Timestamp? = null,
)
