package com.example.core

/**
 * Holds a messaging integration's configuration and readiness flags, display number, API version
 * and the names of missing variables.
 */
data class WhatsAppHealthSnapshot(
    val configured: Boolean,
    val enabled: Boolean,
    val webhookConfigured: Boolean,
    val otpProviderEnabled: Boolean,
    val otpTemplateApproved: Boolean,
    val displayPhoneNumber: String,
    val graphApiVersion: String,
    val missingVariables: List<String>
)
