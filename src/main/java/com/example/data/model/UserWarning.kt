/*
 * Maps one Firestore warning document to an immutable Kotlin value. Every property has a default
 * so Firestore can build it through a no-argument constructor, and only the two timestamps are
 * nullable.
 */
package com.example.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * Stored fields with no matching property are skipped on read, and id comes from the document path
 * rather than the stored data. A null createdAt or updatedAt is filled with server time on write.
 * acknowledgedAtEpochMs is a client epoch value that defaults to 0, alongside acknowledged false.
 */
@IgnoreExtraProperties
data class UserWarning(
    @DocumentId
    val id: String = "",
    val userId: String = "",            // UID of the warned user
    val reasonCode: String = "",
    val title: String = "",             // Warning title/summary
    val description: String = "",       // Detailed reason/details/policy description
    val policySection: String = "",     // Policy section reference
    val issuedByUid: String = "",       // UID of the user who issued the warning
    val issuedByName: String = "",      // Display name of the user who issued the warning
    val severity: String = "LOW",       // Severity level
    val acknowledged: Boolean = false,  // Whether the target user has acknowledged/dismissed this warning
    val acknowledgedAtEpochMs: Long = 0L, // Timestamp of acknowledgement in epoch milliseconds
    @ServerTimestamp
    val createdAt: Timestamp? = null,
    @ServerTimestamp
    val updatedAt: Timestamp? = null
)
