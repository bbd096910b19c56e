/*
 * Maps a WhatsApp configuration document from Firestore into flags, status text and masked
 * identifiers, with the document ID placed in id.
 */
package com.example.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * Absent fields default to disabled, UNCONFIGURED and a zero health-check time, while createdAt
 * and updatedAt, when null on write, are filled with the server's time.
 */
@IgnoreExtraProperties
data class WhatsAppConfiguration(
    @DocumentId val id: String = "",
    val enabled: Boolean = false,
    val connectionStatus: String = "UNCONFIGURED",
    val displayPhoneNumber: String = "",
    val phoneNumberIdMasked: String = "",
    val wabaIdMasked: String = "",
    val webhookConfigured: Boolean = false,
    val otpProviderEnabled: Boolean = false,
    val otpTemplateApproved: Boolean = false,
    val lastErrorSummary: String = "",
    val lastHealthCheckAtEpochMs: Long = 0,
    @ServerTimestamp val createdAt: Timestamp? = null,
    @ServerTimestamp val updatedAt: Timestamp? = null
)
