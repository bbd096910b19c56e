/*
 * Maps one business verification request to and from a Firestore document, with status stored as a
 * BusinessVerificationStatus name that defaults to SUBMITTED.
 */
package com.example.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties

/**
 * Because every parameter has a default, Firestore can build this with no arguments, and id comes
 * from the document ID.
 */
@IgnoreExtraProperties
data class BusinessVerificationRecord(
    @DocumentId val id: String = "",
    val businessId: String = "",
    val ownerUid: String = "",
    val businessName: String = "",
    val category: String = "",
    val websiteUrl: String = "",
    val contactEmail: String = "",
    val documentNote: String = "",
    val status: String = BusinessVerificationStatus.SUBMITTED.name,
    val reviewerNote: String = "",
    val createdAt: Timestamp? = null,
    val updatedAt: Timestamp? = null
)
