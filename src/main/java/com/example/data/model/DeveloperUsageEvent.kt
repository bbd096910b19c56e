/*
 * Records one API call read from Firestore, keeping only a creation time.
 */
package com.example.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties

/**
 * When a field is missing, the defaults describe a DEV GET call that returned 200.
 */
@IgnoreExtraProperties
data class DeveloperUsageEvent(
    @DocumentId val id: String = "",
    val ownerUid: String = "",
    val endpoint: String = "",
    val method: String = "GET",
    val statusCode: Int = 200,
    val environment: String = "DEV",
    val createdAt: Timestamp? = null
)
