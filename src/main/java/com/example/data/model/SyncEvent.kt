/*
 * Firestore-mapped record of one change to an entity, with its owner, device and version time in
 * epoch milliseconds.
 */
package com.example.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * Extra stored fields are ignored on read, the id comes from the document ID, and null timestamps
 * are set by the server on write.
 */
@IgnoreExtraProperties
data class SyncEvent(
    @DocumentId
    val id: String = "",
    val ownerUid: String = "",
    val entityType: String = "MESSAGE",
    val entityId: String = "",
    val operation: String = "UPSERT",
    val versionEpochMs: Long = 0L,
    val deviceId: String = "",
    val payloadSummary: String = "",
    @ServerTimestamp
    val createdAt: Timestamp? = null,
    @ServerTimestamp
    val updatedAt: Timestamp? = null
)
