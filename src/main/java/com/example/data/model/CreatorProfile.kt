/*
 * Maps a Firestore creator profile tied to a user ID, with audience counts and verified and
 * membership flags.
 */
package com.example.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties

@IgnoreExtraProperties
data class CreatorProfile(
    @DocumentId
    val id: String = "",
    val userId: String = "",
    val creatorName: String = "",
    val niche: String = "",
    val subscriberCount: Long = 0L,
    val totalViews: Long = 0L,
    val verified: Boolean = false,
    val membershipEnabled: Boolean = false,
    val createdAt: Timestamp? = null,
    val updatedAt: Timestamp? = null
)
