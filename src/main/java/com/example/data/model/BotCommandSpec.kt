/*
 * Bot command and description; defaults allow Firestore mapping, unknown fields ignored.
 */
package com.example.data.model

import com.google.firebase.firestore.IgnoreExtraProperties

@IgnoreExtraProperties
data class BotCommandSpec(
    val command: String = "/start",
    val description: String = "Start bot interaction",
)
