/*
 * Measures and clears what the app keeps on the device (voice-note caches, image cache, local
 * backups, everything else in the cache folder), reads a picked file's name, type and size, and
 * copies the installed APK to a place the user picked.
 */
package com.example.core

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import java.io.File
import java.util.Locale

object LocalStorageManager {
    private val voiceCacheFolders = listOf("dl_voice_notes", "dl_voice_playback")
    private const val IMAGE_CACHE_FOLDER = "dl_images"
    private const val BACKUP_FOLDER = "dl_backups"

    fun inspectStorage(context: Context): StorageBreakdown {
        val cacheDir = context.cacheDir
        val voice = voiceCacheFolders.sumOf { sizeOf(File(cacheDir, it)) }
        val image = sizeOf(File(cacheDir, IMAGE_CACHE_FOLDER))
        val backups = sizeOf(File(context.filesDir, BACKUP_FOLDER))
        val other = (sizeOf(cacheDir) - voice - image).coerceAtLeast(0L)
        return StorageBreakdown(
            voiceCacheBytes = voice,
            imageCacheBytes = image,
            backupBytes = backups,
            otherCacheBytes = other
        )
    }

    /** Empties the cache folder; local backups are kept. Returns the breakdown afterwards. */
    fun clearLocalCache(context: Context): StorageBreakdown {
        context.cacheDir.listFiles()?.forEach { it.deleteRecursively() }
        return inspectStorage(context)
    }

    /** 0 gives "0 B", 1536 gives "1.5 KB", 5_242_880 gives "5.0 MB". */
    fun formatByteCount(bytes: Long): String {
        if (bytes < 1024) return "${bytes.coerceAtLeast(0L)} B"
        val units = listOf("KB", "MB", "GB", "TB")
        var value = bytes / 1024.0
        var unit = 0
        while (value >= 1024 && unit < units.lastIndex) {
            value /= 1024
            unit++
        }
        return String.format(Locale.US, "%.1f %s", value, units[unit])
    }

    /**
     * Missing columns give the last path segment, the type its extension names (else
     * "application/octet-stream") and size 0.
     */
    fun readUriMetadata(context: Context, uri: Uri): PickedFileMetadata {
        var displayName: String? = null
        var sizeBytes = 0L
        try {
            context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                    if (nameIndex >= 0 && !cursor.isNull(nameIndex)) displayName = cursor.getString(nameIndex)
                    if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) sizeBytes = cursor.getLong(sizeIndex)
                }
            }
        } catch (_: Exception) {
            // Unreadable providers fall back to what the uri itself says.
        }
        if (sizeBytes <= 0L && uri.scheme == "file") {
            sizeBytes = uri.path?.let { File(it).length() } ?: 0L
        }
        val name = displayName?.takeIf { it.isNotBlank() } ?: uri.lastPathSegment.orEmpty().ifBlank { "file" }
        val mimeType = runCatching { context.contentResolver.getType(uri) }.getOrNull()
            ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substringAfterLast('.', "").lowercase(Locale.ROOT))
            ?: "application/octet-stream"
        return PickedFileMetadata(
            displayName = name,
            mimeType = mimeType,
            sizeBytes = sizeBytes
        )
    }

    /** Copies the APK at sourcePath to uri and returns the number of bytes written. */
    fun exportInstalledApk(context: Context, uri: Uri, sourcePath: String?): Result<Long> = runCatching {
        val source = File(requireNotNull(sourcePath) { "The installed APK path is unknown." })
        val output = context.contentResolver.openOutputStream(uri)
            ?: throw IllegalStateException("Cannot write to $uri")
        output.use { out -> source.inputStream().use { it.copyTo(out) } }
    }

    private fun sizeOf(file: File): Long = when {
        !file.exists() -> 0L
        file.isFile -> file.length()
        else -> file.listFiles()?.sumOf { sizeOf(it) } ?: 0L
    }
}
