/*
 * Holds status, message id, recipient and text, with endpoint mode defaulting to "API_V3".
 */
package com.example.core

data class TextLkSmsResult(
    val status: String,
    val messageId: String,
    val recipient: String,
    val message: String,
    val endpointMode: String = "API_V3"
)
