/*
 * Immutable value for one assistant chat message; streaming defaults to false.
 */
package com.example.data.model

data class AiAssistantMessage(
    val id: String,
    val fromUser: Boolean,
    val text: String,
    val streaming: Boolean = false,
    // When the message was made; the assistant screen shows it and marks gaps of an hour or more.
    val timestamp: Long = System.currentTimeMillis()
)
