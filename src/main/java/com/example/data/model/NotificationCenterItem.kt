/*
 * Maps one notification document from Firestore, with id taken from the document path and defaults
 * allowing no-argument construction.
 */
package com.example.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties

/**
 * These timestamps carry no server-time annotation, so whoever writes the item must set them.
 */
@IgnoreExtraProperties
data class NotificationCenterItem(
    @DocumentId val id: String = "",
    val userId: String = "",
    val category: String = "SYSTEM",
    val title: String = "",
    val body: String = "",
    val read: Boolean = false,
    val createdAt: Timestamp? = null,
    val updatedAt: Timestamp? = null
)
