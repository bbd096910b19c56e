/*
 * Publishes each pending offline mutation as a sync event tagged with this device, and marks it
 * synced only when publishing succeeds.
 */
package com.example.ui.viewmodel

import android.content.Context
import com.example.core.OfflineSyncEngine
import com.example.core.PendingSyncMutation
import com.example.data.repository.LinkedDevicesRepository

internal suspend fun DlChatV3Coordinator.flushOfflineSyncQueue(
    pending: List<PendingSyncMutation>,
    repo: LinkedDevicesRepository,
    ctx: Context,
) {
    pending.forEach { mutation ->
        repo.publishSyncEvent(
            entityType = mutation.entityType,
            entityId = mutation.entityId,
            operation = mutation.operation,
            deviceId = currentDeviceId,
            payloadSummary = mutation.payloadSummary,
        ).onSuccess {
            OfflineSyncEngine.markMutationSynced(ctx, currentUserId, mutation.id)
        }
    }
    // The count is re-read from the engine, so mutations that failed to publish stay queued and
    // counted for a later flush.
    _pendingSyncCount.value = OfflineSyncEngine.getPendingMutations(ctx, currentUserId).size
}
