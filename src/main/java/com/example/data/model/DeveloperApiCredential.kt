/*
 * Firestore document model for an API credential tied to an owner and an app; every property has a
 * default, so Firestore can build it through the no-argument constructor.
 */
package com.example.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties

@IgnoreExtraProperties
data class DeveloperApiCredential(
    @DocumentId val id: String = "",
    val ownerUid: String = "",
    val appId: String = "",
    val keyHash: String = "",
    val prefix: String = "",
    val environment: String = "DEV",
    val scopes: List<String> = listOf(),
    val revoked: Boolean = false,
    val createdAt: Timestamp? = null,
    val updatedAt: Timestamp? = null
)
