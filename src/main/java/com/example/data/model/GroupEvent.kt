package com.example.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/** Group event / calendar entry. */
@IgnoreExtraProperties
data class GroupEvent(
    @DocumentId
    val id: String = "",
    val chatId: String = "",
    val creatorId: String = "",
    val title: String = "",
    val description: String = "",
    val startsAtEpochMs: Long = 0L,
    val rsvpUids: List<String> = emptyList(),
    @ServerTimestamp
    val createdAt: Timestamp? = null,
    @ServerTimestamp
    val updatedAt: Timestamp? = null
)
