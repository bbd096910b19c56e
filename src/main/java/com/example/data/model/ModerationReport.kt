/*
 * Maps one moderation report to and from a Firestore document; id comes from the document path,
 * and defaults on every field let Firestore build it without arguments.
 */
package com.example.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * Stored fields absent here are ignored on read, and a null createdAt or updatedAt is filled with
 * the server's time on write.
 */
@IgnoreExtraProperties
data class ModerationReport(
    @DocumentId val id: String = "",
    val reporterId: String = "",
    val targetUid: String = "",
    val targetType: String = "USER",
    val category: String = "OTHER",
    val reason: String = "",
    val status: String = "OPEN",
    val chatId: String? = null,
    val messageId: String? = null,
    val storyId: String? = null,
    val targetName: String? = null,
    val evidenceSnippet: String? = null,
    val triageLabel: String? = null,
    val severityScore: Int? = null,
    val aiTriaged: Boolean = false,
    val caseId: String? = null,
    val reviewedByUid: String? = null,
    val resolutionNote: String? = null,
    @ServerTimestamp val createdAt: Timestamp? = null,
    @ServerTimestamp val updatedAt: Timestamp? = null
)
