package com.example.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties

/** Automation rule of a business, keyword-triggered by default. */
@IgnoreExtraProperties
data class BusinessAutomation(
    @DocumentId
    val id: String = "",
    val businessId: String = "",
    val ownerUid: String = "",
    val triggerKeyword: String = "",
    val responseTemplate: String = "",
    val triggerType: String = "KEYWORD",
    val enabled: Boolean = true,
    val executionCount: Long = 0L,
    val createdAt: Timestamp? = null,
    val updatedAt: Timestamp? = null
)
