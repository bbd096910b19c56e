/*
 * Maps a Firestore document for one device's public key, with its fingerprint, version and revoked
 * flag.
 */
package com.example.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * All-default fields give Firestore a no-argument constructor, and null timestamps get server time
 * on write.
 */
@IgnoreExtraProperties
data class DeviceKeyBundle(
    @DocumentId
    val id: String = "",
    val ownerUid: String = "",
    val deviceId: String = "",
    val publicKeyBase64: String = "",
    val fingerprint: String = "",
    val keyVersion: Int = 1,
    val revoked: Boolean = false,
    @ServerTimestamp
    val createdAt: Timestamp? = null,
    @ServerTimestamp
    val updatedAt: Timestamp? = null
)
