/*
 * Maps one bot profile to a Firestore document, with the document id filled into id and each other
 * property matched to a field of the same name.
 */
package com.example.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties

/**
 * Defaults on every property give the no-argument constructor Firestore needs to build instances;
 * stored fields with no matching property are ignored when reading.
 */
@IgnoreExtraProperties
data class BotProfile(
    @DocumentId val id: String = "",
    val ownerUid: String = "",
    val appId: String = "",
    val name: String = "",
    val username: String = "",
    val description: String = "",
    val commands: List<BotCommandSpec> = listOf(
        BotCommandSpec("/start", "Initialize bot"),
        BotCommandSpec("/help", "List supported commands"),
        BotCommandSpec("/settings", "View bot privacy settings"),
        BotCommandSpec("/profile", "Show linked account summary"),
        BotCommandSpec("/status", "Check bot runtime status")
    ),
    val scopes: List<String> = listOf("messages:write"),
    val webhookUrl: String = "",
    val privacyMode: String = "COMMANDS_AND_MENTIONS",
    val enabled: Boolean = true,
    val eventCount: Long = 0L,
    val createdAt: Timestamp? = null,
    val updatedAt: Timestamp? = null
)
