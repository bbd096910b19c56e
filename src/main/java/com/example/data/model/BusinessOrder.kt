/*
 * Models an order as a Firestore document. Every property has a default, so Kotlin generates the
 * no-arg constructor that Firestore deserialization needs. BusinessOrderStatus.fromRaw can parse
 * the raw status string.
 */
package com.example.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties

/**
 * Unknown stored fields are ignored on read, and id is filled from the document ID.
 */
@IgnoreExtraProperties
data class BusinessOrder(
    @DocumentId
    val id: String = "",

    val businessId: String = "",
    val ownerUid: String = "",
    val customerUid: String = "",
    val productName: String = "",
    val quantity: Int = 1,
    val totalCents: Long = 0,
    val status: String = "PENDING_CONFIRMATION",
    val paymentStatus: String = "UNPAID",
    val deliveryMethod: String = "STANDARD",
    val trackingNote: String = "",

    val createdAt: Timestamp? = null,

    val updatedAt: Timestamp? = null
)
