/*
 * Firestore document model holding one user's appearance, notification, privacy, app-lock and
 * offline-sync preferences, with every property defaulted so Firestore can build it through the
 * no-argument constructor; the id comes from the document path, and both timestamps are filled by
 * the server when written as null.
 */
package com.example.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * Stored fields with no matching property here are ignored when a document is mapped into this
 * class.
 */
@IgnoreExtraProperties
data class UserSetting(
    @DocumentId
    val id: String = "",
    val userId: String = "",
    val themeMode: String = "DARK",
    val accentColorHex: String = "#00E5FF",
    val bubbleStyle: String = "MODERN",
    val fontScale: Double = 1.0,
    val wallpaperId: String = "nebula",
    val notificationsEnabled: Boolean = true,
    val soundEnabled: Boolean = true,
    val dndEnabled: Boolean = false,                   // Do Not Disturb mode
    val aiEnabled: Boolean = true,
    val autoDownloadMedia: Boolean = true,
    val appLockEnabled: Boolean = false,
    val autoLockSeconds: Int = 60,
    val biometricLockEnabled: Boolean = false,         // Fingerprint/Biometric authentication
    val screenshotProtectionEnabled: Boolean = false,
    val hideNotificationContent: Boolean = false,      // Hide message text in notifications
    val autoSyncOfflineQueue: Boolean = true,          // Sync the offline queue automatically
    @ServerTimestamp
    val createdAt: Timestamp? = null,
    @ServerTimestamp
    val updatedAt: Timestamp? = null
)
