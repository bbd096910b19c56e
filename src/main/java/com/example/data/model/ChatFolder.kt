/*
 * Firestore document model for one of a user's chat folders, stored under users/{uid}/folders.
 * A CUSTOM folder lists the chats it includes; the other filter types list the chats they exclude.
 */
package com.example.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * Defaults on every property give Firestore a no-argument constructor; the document ID fills id,
 * unknown stored fields are ignored, and null timestamps get server time on write.
 */
@IgnoreExtraProperties
data class ChatFolder(
    @DocumentId
    val id: String = "",
    val ownerUid: String = "",
    val name: String = "",
    val filterType: String = "CUSTOM",
    val iconName: String = "Folder",
    val sortOrder: Int = 0,
    val includeChatIds: List<String> = emptyList(),
    val excludeChatIds: List<String> = emptyList(),
    @ServerTimestamp
    val createdAt: Timestamp? = null,
    @ServerTimestamp
    val updatedAt: Timestamp? = null
)
