/*
 * Immutable update settings; any field left out defaults to stable channel, auto-check on, Wi-Fi
 * only.
 */
package com.example.core

data class UpdatePrefs(
    val channel: String = "stable",
    val autoCheckEnabled: Boolean = true,
    val wifiOnly: Boolean = true,
    val lastCheckEpochMs: Long = 0L
)
