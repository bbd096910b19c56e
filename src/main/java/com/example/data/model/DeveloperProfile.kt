/*
 * Holds a developer profile mapped from Firestore, with a default on every property.
 */
package com.example.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties

@IgnoreExtraProperties
data class DeveloperProfile(
    @DocumentId
    val id: String = "",
    val userId: String = "",
    val displayName: String = "",
    val organizationName: String = "",
    val bio: String = "",
    val website: String = "",
    val supportEmail: String = "",
    val planTier: String = DeveloperPlanTier.FREE.name,
    val verified: Boolean = false,
    val createdAt: Timestamp? = null,
    val updatedAt: Timestamp? = null
)
