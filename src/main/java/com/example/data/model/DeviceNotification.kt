/*
 * Maps a Firestore document for a notification sent to one of a user's devices, unread and
 * SECURITY by default.
 */
package com.example.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * Unknown stored fields are skipped when reading, and id is filled from the document's own ID.
 */
@IgnoreExtraProperties
data class DeviceNotification(
    @DocumentId
    val id: String = "",
    val userId: String = "",
    val targetDeviceId: String = "",
    val title: String = "",
    val body: String = "",
    val category: String = "SECURITY",
    val read: Boolean = false,
    @ServerTimestamp
    val createdAt: Timestamp? = null,
    @ServerTimestamp
    val updatedAt: Timestamp? = null
)
