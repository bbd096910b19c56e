/*
 * Maps one webhook delivery document from Firestore, with its document ID placed in id.
 */
package com.example.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties

/**
 * Missing fields keep their defaults, so an empty document reads as DELIVERED, HTTP 200, attempt
 * 1, and unknown fields are dropped.
 */
@IgnoreExtraProperties
data class WebhookDeliveryEvent(
    @DocumentId val id: String = "",
    val webhookId: String = "",
    val ownerUid: String = "",
    val eventId: String = "",
    val eventType: String = "",
    val deliveryStatus: String = "DELIVERED",
    val httpStatus: Int = 200,
    val attempt: Int = 1,
    val errorSummary: String = "",
    val createdAt: Timestamp? = null
)
