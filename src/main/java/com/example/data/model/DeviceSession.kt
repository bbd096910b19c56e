/*
 * Holds one Firestore document for a linked device: user, platform and browser details, connection
 * status, an optional pairing-session reference, a rotation counter and a revoked flag.
 */
package com.example.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * Defaults allow no-argument deserialization; id comes from the document path, and null timestamps
 * become server time when written.
 */
@IgnoreExtraProperties
data class DeviceSession(
    @DocumentId
    val id: String = "",
    val userId: String = "",
    val deviceName: String = "",
    val platform: String = "Android",
    val deviceType: String = "ANDROID",
    val osName: String = "",
    val browserName: String = "",
    val connectionStatus: String = "ONLINE",
    val pairingSessionId: String? = null,
    val pairingTokenHash: String? = null,
    val tokenRotationCount: Int = 1,
    val revoked: Boolean = false,
    
    @ServerTimestamp
    val firstLinkedAt: Timestamp? = null,
    @ServerTimestamp
    val lastActiveAt: Timestamp? = null,
    @ServerTimestamp
    val createdAt: Timestamp? = null,
    @ServerTimestamp
    val updatedAt: Timestamp? = null
)
