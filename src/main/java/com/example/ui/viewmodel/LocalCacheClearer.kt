/*
 * Clears the local cache and reports the result through the view model's storage and banner state.
 */
package com.example.ui.viewmodel

import android.content.Context
import com.example.R
import com.example.core.LocalStorageManager

/** Clears the local cache, then publishes the new storage breakdown and a status message. */
internal class LocalCacheClearer(private val ctx: Context, private val model: DlChatViewModel) {
    internal suspend operator fun invoke() {
        val breakdown = LocalStorageManager.clearLocalCache(ctx)
        model._storageBreakdown.value = breakdown
        // The banner shows the backup bytes from the fresh breakdown, formatted for display.
        model._statusBanner.value = model.s(
            R.string.vm_cache_cleared,
            LocalStorageManager.formatByteCount(breakdown.backupBytes),
        )
    }
}
