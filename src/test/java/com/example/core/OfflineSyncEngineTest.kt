/*
 * Exercises OfflineSyncEngine's last-write-wins rule and its per-account mutation queue, which is
 * kept through the application Context supplied by Robolectric. enqueueMutation returns the queue
 * after the write, and getPendingMutations reads the stored queue back. markMutationSynced removes
 * one entry by id, and clearQueue empties one account's queue. The second test relies on call
 * order, since each step reads the state the previous step left.
 */
package com.example.core

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OfflineSyncEngineTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Builds a message mutation whose payloadSummary is entityId@version, so assertions can read
     * both identity and version from one string.
     */
    private fun mutation(entityId: String, version: Long, op: String = "UPDATE") = PendingSyncMutation(
        entityType = "message", entityId = entityId, operation = op, versionEpochMs = version, payloadSummary = "$entityId@$version"
    )

    @Test
    fun laterWriteWinsAndTiesStayLocal() {
        assertEquals(SyncConflictWinner.LOCAL, OfflineSyncEngine.resolveLwwConflict(200, 100))
        assertEquals(SyncConflictWinner.REMOTE, OfflineSyncEngine.resolveLwwConflict(100, 200))
        // On a tie the first, local timestamp wins.
        assertEquals(SyncConflictWinner.LOCAL, OfflineSyncEngine.resolveLwwConflict(150, 150))
    }

    @Test
    fun queueKeepsTheNewestWritePerEntityPerAccount() {
        OfflineSyncEngine.enqueueMutation(context, "u1", mutation("m1", 100))
        OfflineSyncEngine.enqueueMutation(context, "u1", mutation("m2", 120))
        // Enqueuing m1 again at version 200 replaces its version-100 entry instead of adding a new
        // one, and the replacement moves to the end: the queue becomes m2@120, then m1@200.
        val afterNewer = OfflineSyncEngine.enqueueMutation(context, "u1", mutation("m1", 200, "DELETE"))
        assertEquals(listOf("m2@120", "m1@200"), afterNewer.map { it.payloadSummary })

        // Another account's queue is separate, and the stored queue reads back the same.
        OfflineSyncEngine.enqueueMutation(context, "u2", mutation("m1", 50))
        assertEquals(afterNewer, OfflineSyncEngine.getPendingMutations(context, "u1"))

        // The first entry is m2, so marking it synced leaves only m1@200 in the returned queue.
        val synced = OfflineSyncEngine.markMutationSynced(context, "u1", afterNewer.first().id)
        assertEquals(listOf("m1@200"), synced.map { it.payloadSummary })
        OfflineSyncEngine.clearQueue(context, "u1")
        assertEquals(emptyList<PendingSyncMutation>(), OfflineSyncEngine.getPendingMutations(context, "u1"))
        assertEquals(1, OfflineSyncEngine.getPendingMutations(context, "u2").size)
    }
}
