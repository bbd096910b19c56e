package com.example.ui.theme

import androidx.compose.ui.text.TextStyle

/**
 * Text styles for messaging roles (timestamp, preview, bubble label).
 */
data class DlMessagingTypography(
    val messageBody: TextStyle,
    val messageSender: TextStyle,
    val messageTimestamp: TextStyle,
    val chatTitle: TextStyle,
    val chatPreview: TextStyle,
    val unreadCount: TextStyle,
    val sectionOverline: TextStyle,
    val codeBlock: TextStyle,
)
