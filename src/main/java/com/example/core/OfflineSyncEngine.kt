/*
 * Keeps a per-account queue of pending sync mutations as a JSON array in a preferences file named
 * with the uid. Each change reads the whole queue, filters or appends, and rewrites it through
 * saveQueue. enqueueMutation uses the last-writer-wins rule of resolveLwwConflict to drop
 * superseded entries for the same entity.
 */
package com.example.core

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object OfflineSyncEngine {
    private fun prefsName(uid: String): String = "dl_offline_sync_$uid"

    private const val KEY_QUEUE = "pending_mutations"

    fun resolveLwwConflict(localVersionEpochMs: Long, remoteVersionEpochMs: Long): SyncConflictWinner {
        // Ties go to the local side, so equal timestamps return LOCAL.
        return if (localVersionEpochMs >= remoteVersionEpochMs) {
            SyncConflictWinner.LOCAL
        } else {
            SyncConflictWinner.REMOTE
        }
    }

    fun getPendingMutations(context: Context, uid: String): List<PendingSyncMutation> {
        val raw = context.getSharedPreferences(prefsName(uid), Context.MODE_PRIVATE).getString(KEY_QUEUE, "[]") ?: "[]"
        return try {
            val array = JSONArray(raw)
            val rows = mutableListOf<PendingSyncMutation>()
            for (i in 0 until array.length()) {
                // Non-object entries are skipped, and missing fields read as empty strings or
                // version 0.
                val item = array.optJSONObject(i) ?: continue
                rows.add(
                    PendingSyncMutation(
                        id = item.optString("id"),
                        entityType = item.optString("entityType"),
                        entityId = item.optString("entityId"),
                        operation = item.optString("operation"),
                        versionEpochMs = item.optLong("versionEpochMs", 0L),
                        payloadSummary = item.optString("payloadSummary")
                    )
                )
            }
            rows
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * Appends a mutation to the sync queue, dropping queued mutations for the same entity that are not newer,
     * and keeps only the last 100 entries.
     */
    fun enqueueMutation(context: Context, uid: String, mutation: PendingSyncMutation): List<PendingSyncMutation> {
        val current = getPendingMutations(context, uid)
        val filtered = current.filter {
            // The new mutation is passed as the local side, so same-entity entries with an equal
            // or older version are dropped; for example, new version 200 drops queued 150 and 200
            // but keeps 250.
            !(it.entityType == mutation.entityType &&
                it.entityId == mutation.entityId &&
                resolveLwwConflict(mutation.versionEpochMs, it.versionEpochMs) == SyncConflictWinner.LOCAL)
        }
        // takeLast drops from the front, so the oldest entries go first and the new mutation is
        // always kept.
        val next = (filtered + mutation).takeLast(100)
        saveQueue(context, uid, next)
        return next
    }

    fun markMutationSynced(context: Context, uid: String, mutationId: String): List<PendingSyncMutation> {
        // Every entry sharing the id is removed; an unknown id leaves the queue as it was but
        // still rewrites it.
        val current = getPendingMutations(context, uid).filter { it.id != mutationId }
        saveQueue(context, uid, current)
        return current
    }

    fun clearQueue(context: Context, uid: String) {
        // clear() empties the uid's whole preferences file, not only the queue key.
        context.getSharedPreferences(prefsName(uid), Context.MODE_PRIVATE).edit().clear().apply()
    }

    private fun saveQueue(context: Context, uid: String, items: List<PendingSyncMutation>) {
        val array = JSONArray()
        items.forEach {
            array.put(
                JSONObject().apply {
                    put("id", it.id)
                    put("entityType", it.entityType)
                    put("entityId", it.entityId)
                    put("operation", it.operation)
                    put("versionEpochMs", it.versionEpochMs)
                    put("payloadSummary", it.payloadSummary)
                }
            )
        }
        context.getSharedPreferences(prefsName(uid), Context.MODE_PRIVATE).edit()
            .putString(KEY_QUEUE, array.toString()).apply()
    }
}
