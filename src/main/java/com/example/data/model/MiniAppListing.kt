package com.example.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties

/**
 * Mini-app listing stored in Firestore.
 */
@IgnoreExtraProperties
data class MiniAppListing(
    @DocumentId val id: String = "",
    val ownerUid: String = "",
    val title: String = "",
    val description: String = "",
    val category: String = "Utilities",
    val launchUrl: String = "",
    val allowedOrigins: List<String> = emptyList(),
    val requestedScopes: List<String> = listOf("profile:read"),
    val status: String = "TESTING",
    val createdAt: Timestamp? = null,
    val updatedAt: Timestamp? = null
)
