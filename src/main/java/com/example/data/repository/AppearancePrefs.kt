package com.example.data.repository

/**
 * Immutable bundle of the user's display, notification and media preferences. Every field has a
 * default, so a no-argument instance gives the default settings. Changes are made with copy().
 */
data class AppearancePrefs(
    val themeMode: String = "DARK",
    val accentColorHex: String = "#00E5FF",
    val bubbleStyle: String = "MODERN",
    val fontScale: Float = 1.0f,
    val wallpaperId: String = "nebula",
    val reducedMotion: Boolean = false,
    val messageNotifications: Boolean = true,
    val groupNotifications: Boolean = true,
    val callNotifications: Boolean = true,
    val vibrationEnabled: Boolean = true,
    val wifiOnlyMedia: Boolean = false,
    val compactDensity: Boolean = false,
    val appLanguage: String = "en"
)
