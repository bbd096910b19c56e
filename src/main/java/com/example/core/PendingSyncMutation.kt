/*
 * Holds one queued entity change; the id is a random UUID unless given.
 */
package com.example.core

import java.util.UUID

data class PendingSyncMutation(
    val id: String = UUID.randomUUID().toString(),
    val entityType: String,
    val entityId: String,
    val operation: String,
    val versionEpochMs: Long,
    val payloadSummary: String
)
