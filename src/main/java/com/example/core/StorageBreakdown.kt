/*
 * Holds byte counts for each cache bucket, each defaulting to zero, plus their derived sum.
 */
package com.example.core

/**
 * Tally of locally cached bytes, grouped into buckets:
 *   - Voice note cache
 *   - Image cache
 *   - Local backups
 *   - Other cache
 */
data class StorageBreakdown(
    val voiceCacheBytes: Long = 0L,
    val imageCacheBytes: Long = 0L,
    val backupBytes: Long = 0L,
    val otherCacheBytes: Long = 0L,
) {
    /**
     * This is recomputed on every read; for example, 10+20+0+5 gives 35.
     */
    val totalBytes: Long get() = voiceCacheBytes + imageCacheBytes + backupBytes + otherCacheBytes
}
