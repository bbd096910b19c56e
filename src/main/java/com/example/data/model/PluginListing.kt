/*
 * Firestore document model for a plugin listing: its owner, descriptive metadata, requested
 * permissions, review state and install count.
 */
package com.example.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties

/**
 * reviewStatus holds a PluginReviewStatus constant name as plain text; new listings start as
 * SUBMITTED, and fromRaw turns unrecognised text into DRAFT.
 */
@IgnoreExtraProperties
data class PluginListing(
    @DocumentId val id: String = "",
    val ownerUid: String = "",
    val name: String = "",
    val summary: String = "",
    val version: String = "1.0.0",
    val previousVersion: String = "",
    val category: String = "Automation",
    val permissions: List<String> = listOf("messages:write"),
    val reviewStatus: String = PluginReviewStatus.SUBMITTED.name,
    val securityNote: String = "",
    val installCount: Long = 0L,
    val createdAt: Timestamp? = null,
    val updatedAt: Timestamp? = null,
)
