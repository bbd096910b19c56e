/*
 * Immutable record mapped to and from one Firestore campaign document.
 */
package com.example.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties

/**
 * Defaults give Firestore a no-argument constructor, so a missing targetTag or status reads as
 * "ALL" or "SENT"; id comes from the document ID and unknown fields are ignored.
 */
@IgnoreExtraProperties
data class BusinessCampaign(
    @DocumentId
    val id: String = "",
    val businessId: String = "",
    val ownerUid: String = "",
    val title: String = "",
    val messageBody: String = "",
    val targetTag: String = "ALL",
    val status: String = "SENT",
    val recipientCount: Int = 0,
    val createdAt: Timestamp? = null,
    val updatedAt: Timestamp? = null
)
