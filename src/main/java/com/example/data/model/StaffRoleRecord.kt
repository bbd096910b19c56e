/*
 * Maps a Firestore document recording one user's staff role, who assigned it and whether it is
 * active.
 */
package com.example.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * Missing fields fall back to role USER and active true, and null timestamps get server time on
 * write.
 */
@IgnoreExtraProperties
data class StaffRoleRecord(
    @DocumentId val id: String = "",
    val userId: String = "",
    val role: String = "USER",
    val displayName: String = "",
    val email: String = "",
    val active: Boolean = true,
    val assignedBy: String = "",
    @ServerTimestamp
    val createdAt: Timestamp? = null,
    @ServerTimestamp
    val updatedAt: Timestamp? = null
)
