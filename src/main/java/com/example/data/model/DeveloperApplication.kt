/*
 * Firestore document model for a developer's application; appType and status stay raw strings and
 * become enums through each enum's fromRaw.
 */
package com.example.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties

/**
 * Unknown stored fields are skipped on read, id is filled from the document ID, and the defaults
 * let Firestore create an instance before setting fields.
 */
@IgnoreExtraProperties
data class DeveloperApplication(
    @DocumentId val id: String = "",
    val ownerUid: String = "",
    val projectId: String = "",
    val name: String = "",
    val description: String = "",
    val category: String = "Productivity",
    val appType: String = "BOT",
    val environment: String = "DEV",
    val status: String = "DEVELOPMENT",
    val redirectUris: List<String> = listOf(),
    val scopes: List<String> = listOf("profile:read", "messages:write"),
    val webhookUrl: String = "",
    val createdAt: Timestamp? = null,
    val updatedAt: Timestamp? = null
)
