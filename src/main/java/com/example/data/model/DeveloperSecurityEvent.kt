/*
 * Holds one security event read from Firestore, with its owner, severity, text, acknowledgement
 * flag and timestamps.
 */
package com.example.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties

/**
 * Every parameter has a default, which gives Firestore the no-argument constructor it needs to
 * build the object.
 */
@IgnoreExtraProperties
data class DeveloperSecurityEvent(
    @DocumentId val id: String = "",
    val ownerUid: String = "",
    val severity: String = "INFO",
    val title: String = "",
    val detail: String = "",
    val acknowledged: Boolean = false,
    val createdAt: Timestamp? = null,
    val updatedAt: Timestamp? = null
)
