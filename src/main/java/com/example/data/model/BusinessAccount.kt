/*
 * Maps one business account to a Firestore document, with the document id filled into id and every
 * other property read from a same-named field.
 */
package com.example.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties

/**
 * Defaults on all properties let Firestore build instances; unknown stored fields are ignored on
 * read.
 */
@IgnoreExtraProperties
data class BusinessAccount(
    @DocumentId val id: String = "",
    val ownerUid: String = "",
    val accountType: String = "BUSINESS",
    val name: String = "",
    val username: String = "",
    val category: String = "",
    val description: String = "",
    val contactPhone: String = "",
    val websiteUrl: String = "",
    val operatingHours: String = "Mon–Fri 09:00–18:00",
    val awayMessage: String = "",
    val verifiedStatus: String = "NOT_SUBMITTED",
    val subscriptionTier: String = "FREE",
    val followerCount: Long = 0L,
    val createdAt: Timestamp? = null,
    val updatedAt: Timestamp? = null
)
