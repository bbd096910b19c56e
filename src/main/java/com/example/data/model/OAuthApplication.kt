/*
 * Firestore record of an OAuth client application, mapped to and from a document, with each field
 * taking its default when the document lacks it.
 */
package com.example.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties

/**
 * Document fields not declared here are skipped when reading.
 */
@IgnoreExtraProperties
data class OAuthApplication(
    @DocumentId
    val id: String = "",
    val ownerUid: String = "",
    val name: String = "",
    val description: String = "",
    val redirectUris: List<String> = emptyList(),
    val scopes: List<String> = listOf("profile:read"),
    val pkceRequired: Boolean = true,
    val createdAt: Timestamp? = null,
    val updatedAt: Timestamp? = null
)
