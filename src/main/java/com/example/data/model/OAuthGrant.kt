/*
 * Firestore record of the scopes a user granted one client, with its id filled from the document
 * ID rather than a stored field.
 */
package com.example.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties

@IgnoreExtraProperties
data class OAuthGrant(
    @DocumentId
    val id: String = "",
    val userId: String = "",
    val clientId: String = "",
    val clientName: String = "",
    val scopes: List<String> = emptyList(),
    val revoked: Boolean = false,
    val createdAt: Timestamp? = null,
    val updatedAt: Timestamp? = null
)
