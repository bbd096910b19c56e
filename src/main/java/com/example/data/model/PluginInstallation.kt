/*
 * Firestore document model recording that a user installed a plugin, at which version, whether it
 * is enabled, and when.
 */
package com.example.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties

/**
 * Unknown stored fields are skipped on read, and the all-default properties let Firestore build
 * instances through the no-argument constructor.
 */
@IgnoreExtraProperties
data class PluginInstallation(
    @DocumentId val id: String = "",
    val userId: String = "",
    val pluginId: String = "",
    val pluginName: String = "",
    val version: String = "1.0.0",
    val enabled: Boolean = true,
    val installedAtEpochMs: Long = 0L,
    val createdAt: Timestamp? = null,
    val updatedAt: Timestamp? = null,
)
