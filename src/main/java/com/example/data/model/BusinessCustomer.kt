/*
 * Immutable record mapped to and from one Firestore customer document.
 */
package com.example.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties

/**
 * Absent fields take their defaults, so tags reads as an empty list and totalOrders as zero;
 * createdAt and updatedAt stay null until the document carries them.
 */
@IgnoreExtraProperties
data class BusinessCustomer(
    @DocumentId
    val id: String = "",
    val businessId: String = "",
    val ownerUid: String = "",
    val customerUid: String = "",
    val displayName: String = "",
    val tags: List<String> = emptyList(),
    val internalNote: String = "",
    val totalOrders: Int = 0,
    val createdAt: Timestamp? = null,
    val updatedAt: Timestamp? = null
)
