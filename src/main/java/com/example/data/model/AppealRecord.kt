/*
 * Holds one appeal against a restriction as a Firestore document, with its status saved as an
 * AppealStatus constant name and attemptNumber starting at 1.
 */
package com.example.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * Defaults on every field give Firestore a no-argument constructor; unknown document fields are
 * ignored, id is filled from the document key, and null timestamps get server time on write.
 */
@IgnoreExtraProperties
data class AppealRecord(
    @DocumentId val id: String = "",
    val userId: String = "",
    val restrictionId: String = "",
    val originalEnforcerUid: String = "",
    val status: String = AppealStatus.SUBMITTED.name,
    val reason: String = "",
    val additionalInfo: String = "",
    val attemptNumber: Int = 1,
    val reviewerUid: String = "",
    val reviewerDecisionNote: String = "",
    @ServerTimestamp val createdAt: Timestamp? = null,
    @ServerTimestamp val updatedAt: Timestamp? = null,
)
