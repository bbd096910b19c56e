package com.example.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * Help center article stored in Firestore.
 */
@IgnoreExtraProperties
data class HelpArticle(
    @DocumentId val id: String = "",
    val category: String = "GENERAL_INQUIRY",
    val title: String = "",
    val summary: String = "",
    val bodyMarkdown: String = "",
    val keywords: List<String> = emptyList(),
    val published: Boolean = true,
    val sortOrder: Int = 0,
    val helpfulCount: Int = 0,
    val updatedByUid: String = "",
    @ServerTimestamp val createdAt: com.google.firebase.Timestamp? = null,
    @ServerTimestamp val updatedAt: com.google.firebase.Timestamp? = null
)
