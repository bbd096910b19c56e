package com.example.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties

/**
 * One inbound bot interaction (command, menu tap), scoped by [ownerUid].
 */
@IgnoreExtraProperties
data class BotEventRecord(
    @DocumentId val id: String = "",
    val botId: String = "",
    val ownerUid: String = "",
    val userId: String = "",
    val command: String = "",
    val callbackData: String = "",
    val responseText: String = "",
    val status: String = "PROCESSED",
    val createdAt: Timestamp? = null,
)
