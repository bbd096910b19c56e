/*
 * Holds one Firestore pairing-session document: the owner, target device details, a status string
 * and an expiry in epoch milliseconds.
 */
package com.example.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * Defaults on every property let Firestore deserialize without arguments; unknown stored fields
 * are ignored, and null timestamps get server time on write.
 */
@IgnoreExtraProperties
data class DevicePairingSession(
    @DocumentId
    val id: String = "",
    val ownerUid: String = "",
    val tokenHash: String = "",
    val nonce: String = "",
    val targetDeviceName: String = "",
    val targetDeviceType: String = "DESKTOP",
    val targetOs: String = "",
    val targetBrowser: String = "",
    val status: String = "PENDING",
    val expiresAtEpochMs: Long = 0L,
    
    @ServerTimestamp
    val createdAt: Timestamp? = null,
    @ServerTimestamp
    val updatedAt: Timestamp? = null
)
