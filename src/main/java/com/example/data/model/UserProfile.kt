/*
 * Maps a user's profile document in Firestore to an immutable Kotlin value that holds the document
 * ID, privacy and visibility flags, public-key data and server-set timestamps.
 */
package com.example.data.model

import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

@IgnoreExtraProperties
data class UserProfile(
    @DocumentId val id: String = "",
    val userId: String = "",
    val username: String = "",
    val displayName: String = "",
    val bio: String = "",
    val statusMessage: String = "",
    val avatarColor: String = "#00E5FF",
    val photoDataBase64: String? = null,
    val onlineStatus: String = "ONLINE",
    val showLastSeen: Boolean = true,
    val showOnline: Boolean = true,
    val readReceipts: Boolean = true,
    val discoverable: Boolean = true,
    val suspended: Boolean = false,
    val publicKeyFingerprint: String = "",
    val publicKeyBase64: String? = null,
    val keyVersion: Int = 1,
    val twoFactorEnabled: Boolean = false,
    val profilePhotoVisibility: String = "EVERYONE",
    val legionUserId: String? = null,
    val legionUsername: String? = null,
    val legionMemberNumber: String? = null,
    val legionVerificationStatus: String? = null,
    val legionPrimaryUnit: String? = null,
    val premiumTier: String = "FREE",
    @ServerTimestamp val lastSeenAt: com.google.firebase.Timestamp? = null,
    @ServerTimestamp val createdAt: com.google.firebase.Timestamp? = null,
    @ServerTimestamp val updatedAt: com.google.firebase.Timestamp? = null
)
