/*
 * Firestore model for one WhatsApp message event. @DocumentId fills id from the document's own ID,
 * and every field has a default so stored documents can be read back.
 */
package com.example.data.model

import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties

/**
 * Fields in stored documents that this class doesn't declare are skipped on read.
 */
@IgnoreExtraProperties
data class WhatsAppMessageEvent(
    @DocumentId
    val id: String = "",
    val ticketId: String = "",
    val recipientMasked: String = "",
    val messageType: String = "TEXT",
    val direction: String = "OUTBOUND",
    val deliveryStatus: String = "SENT",
    val templateName: String = "",
    val errorSummary: String = "",
    val createdAtEpochMs: Long = 0L
)
