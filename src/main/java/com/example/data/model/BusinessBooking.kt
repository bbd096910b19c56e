package com.example.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties

/** Appointment booking of a business. */
@IgnoreExtraProperties
data class BusinessBooking(
    @DocumentId
    val id: String = "",
    val businessId: String = "",
    val ownerUid: String = "",
    val customerUid: String = "",
    val customerName: String = "",
    val serviceName: String = "",
    val slotStartEpochMs: Long = 0L,
    val slotEndEpochMs: Long = 0L,
    val status: String = "REQUESTED",
    val createdAt: Timestamp? = null,
    val updatedAt: Timestamp? = null
)
