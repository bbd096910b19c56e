/*
 * Maps one Firestore document recording a user's verified phone number, its country and dial code,
 * OTP channel and WhatsApp opt-in.
 */
package com.example.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * Every property has a default so Firestore can build it without arguments; id comes from the
 * document path, and null timestamps get server time on write.
 */
@IgnoreExtraProperties
data class PhoneAuthProfile(
    @DocumentId
    val id: String = "",
    val userId: String = "",
    val phoneE164: String = "",
    val countryCode: String = "LK",
    val countryDialCode: String = "+94",
    val otpProvider: String = "FIREBASE_SMS",
    val verificationStatus: String = "VERIFIED",
    val whatsappOptIn: Boolean = false,
    val verifiedAtEpochMs: Long = 0L,
    @ServerTimestamp val createdAt: Timestamp? = null,
    @ServerTimestamp val updatedAt: Timestamp? = null
)
