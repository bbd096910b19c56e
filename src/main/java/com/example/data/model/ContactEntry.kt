/*
 * Maps one Firestore document linking an owner UID to a contact UID, with favorite and blocked
 * flags.
 */
package com.example.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * Stored fields with no matching property are skipped; null timestamps get server time on write.
 */
@IgnoreExtraProperties
data class ContactEntry(
    @DocumentId
    val id: String = "",
    val ownerUid: String = "",
    val contactUid: String = "",
    val displayName: String = "",
    val username: String = "",
    val favorite: Boolean = false,
    val blocked: Boolean = false,
    @ServerTimestamp
    val createdAt: Timestamp? = null,
    @ServerTimestamp
    val updatedAt: Timestamp? = null
)
