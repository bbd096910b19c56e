/*
 * Maps a Firestore document describing a restriction on a user to a Kotlin model; the id comes
 * from the document ID, and null timestamps are filled with server time when written.
 */
package com.example.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * Every parameter has a default so Firestore can construct it without arguments, and stored fields
 * not declared here are ignored instead of failing deserialization.
 */
@IgnoreExtraProperties
data class UserRestrictionRecord(
    @DocumentId
    val id: String = "",
    val userId: String = "",
    val status: String = "ACTIVE",
    val features: List<String> = emptyList(),
    val durationLabel: String = "",
    val expiresAtEpochMs: Long = 0L,
    val reasonCode: String = "",
    val reason: String = "",
    val enforcedByUid: String = "",
    val enforcedByRole: String = "",
    val humanApproved: Boolean = true,
    val active: Boolean = true,
    val revokedByUid: String = "",
    val revokeReason: String = "",
    val appealEligible: Boolean = true,
    @ServerTimestamp
    val createdAt: Timestamp? = null,
    @ServerTimestamp
    val updatedAt: Timestamp? = null
)
