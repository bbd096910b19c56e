package com.example.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * Metadata of a cloud-backup snapshot.
 */
@IgnoreExtraProperties
data class BackupRecord(
    @DocumentId val id: String = "",
    val ownerUid: String = "",
    val fileName: String = "",
    val itemCount: Int = 0,
    val sizeBytes: Long = 0L,
    val encryptionAlg: String = "PBKDF2+AES-256-GCM",
    @ServerTimestamp val createdAt: Timestamp? = null,
    @ServerTimestamp val updatedAt: Timestamp? = null,
)
