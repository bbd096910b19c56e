/*
 * Holds one Firestore document of platform-wide switches and limits: WhatsApp OTP and support,
 * anti-spam, a rate cap, a report threshold for escalation, and maintenance mode.
 */
package com.example.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * Stored fields this class lacks are ignored on read, and absent fields keep these defaults.
 */
@IgnoreExtraProperties
data class PlatformRuntimeSettings(
    @DocumentId
    val id: String = "",
    val whatsappOtpEnabled: Boolean = false,
    val whatsappSupportEnabled: Boolean = true,
    val antiSpamEnabled: Boolean = true,
    val rateLimitMaxPer10s: Int = 12,
    val autoEscalationReportThreshold: Int = 3,
    val maintenanceMode: Boolean = false,
    @ServerTimestamp val createdAt: Timestamp? = null,
    @ServerTimestamp val updatedAt: Timestamp? = null
)
