/*
 * Immutable value for one assistant chat message; streaming defaults to false.
 */
package com.example.data.model

data class AiAssistantMessage(
    val id: String,
    val fromUser: Boolean,
    val text: String,
    val streaming: Boolean = false
)
