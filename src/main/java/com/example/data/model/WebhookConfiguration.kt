/*
 * Holds one Firestore webhook document as an immutable value. Its defaults let Firestore
 * deserialize it without arguments, with DEV as the environment and two preset event names.
 */
package com.example.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties

/**
 * Unknown stored fields are ignored on read, and id is taken from the document path. Unlike
 * UserWarning, the timestamps carry no server-timestamp annotation, so they stay null unless they
 * are set explicitly.
 */
@IgnoreExtraProperties
data class WebhookConfiguration(
    @DocumentId
    val id: String = "",         // Firestore Document ID
    val ownerUid: String = "",   // UID of the user who owns this webhook
    val targetUrl: String = "",  // The external webhook endpoint URL
    val environment: String = "DEV", // Target environment
    val events: List<String> = listOf("message.created", "bot.command"), // List of event names
    val secretPrefix: String = "",
    val enabled: Boolean = true, // Active/Inactive condition flag
    val createdAt: com.google.firebase.Timestamp? = null, // Creation timestamp
    val updatedAt: com.google.firebase.Timestamp? = null  // Last modification timestamp
)
