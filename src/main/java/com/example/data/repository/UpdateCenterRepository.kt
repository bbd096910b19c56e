/*
 * Fetches release metadata over HTTP and downloads an update APK, possibly in several parts, into
 * one local file while hashing it. fetchReleases parses the feed at metadataUrl, and downloadApk
 * takes a release from it, resolves each URL against that same metadataUrl and streams every byte
 * through one SHA-256 digest. Both suspend functions run on the IO dispatcher and return failures
 * inside a Result instead of throwing.
 */
package com.example.data.repository

import com.example.core.AppReleaseInfo
import java.io.File
import java.security.DigestOutputStream
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

class UpdateCenterRepository(
    private val metadataUrl: String,
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .build(),
) {
    suspend fun fetchReleases(): Result<Pair<AppReleaseInfo, List<AppReleaseInfo>>> =
        withContext(Dispatchers.IO) {
            runCatching {
                val request = Request.Builder()
                    .url(metadataUrl)
                    .header("Cache-Control", "no-cache")
                    .build()
                // use closes the response even when a require below throws, and runCatching turns
                // that exception into a failed Result.
                client.newCall(request).execute().use { response ->
                    require(response.isSuccessful) { "HTTP ${response.code} while fetching release metadata." }
                    // A missing body becomes an empty string, so it fails the blank check rather
                    // than throwing a null error.
                    val body = response.body?.string().orEmpty()
                    require(body.isNotBlank()) { "Empty release metadata response." }
                    AppReleaseInfo.parseFeed(body)
                }
            }
        }

    suspend fun downloadApk(
        release: AppReleaseInfo,
        destDir: File,
        onProgress: (downloaded: Long, total: Long) -> Unit,
    ): Result<DownloadResult> = withContext(Dispatchers.IO) {
        runCatching {
            destDir.mkdirs()
            val target = File(destDir, "dl-chat-update-${release.versionName}.apk")
            // Deleting first means a leftover file with the same version name is replaced, not
            // appended to.
            target.delete()
            val digest = MessageDigest.getInstance("SHA-256")
            val sourceUrls = if (release.isMultiPart) {
                release.apkParts.map { resolveUrl(it.url) }
            } else {
                listOf(resolveUrl(release.downloadUrl))
            }
            var totalDownloaded = 0L
            // For multi-part releases the progress total is the sum of declared part sizes, which
            // may differ from the bytes actually received.
            val totalSize = if (release.isMultiPart) release.apkParts.sumOf { it.sizeBytes } else release.fileSizeBytes

            // All parts are written in list order into the same stream, so the file and the hash
            // cover their concatenation.
            target.outputStream().use { out ->
                DigestOutputStream(out, digest).use { digestOut ->
                    for (url in sourceUrls) {
                        val request = Request.Builder().url(url).build()
                        client.newCall(request).execute().use { response ->
                            require(response.isSuccessful) { "HTTP ${response.code} while downloading update package." }
                            val body = response.body ?: error("Empty download body.")
                            body.byteStream().use { stream ->
                                val buffer = ByteArray(128 * 1024)
                                while (true) {
                                    val read = stream.read(buffer)
                                    // The read loop stops on -1 at end of stream, and also on a
                                    // read of 0.
                                    if (read <= 0) break
                                    digestOut.write(buffer, 0, read)
                                    totalDownloaded += read
                                    onProgress(totalDownloaded, totalSize)
                                }
                            }
                        }
                    }
                }
            }

            // Each digest byte becomes two lowercase hex digits, e.g. 0x0a gives "0a", so the
            // result is 64 characters.
            val actualSha = digest.digest().joinToString("") { "%02x".format(it) }
            DownloadResult(file = target, sha256 = actualSha, sizeBytes = target.length())
        }
    }

    // Relative URLs are resolved against the scheme and host of the metadata URL.
    fun resolveUrl(url: String): String {
        return if (url.startsWith("http://") || url.startsWith("https://")) {
            url
        } else {
            val stripped = metadataUrl.removePrefix("https://").removePrefix("http://")
            val host = stripped.substringBefore('/')
            val scheme = if (metadataUrl.startsWith("http://")) "http://" else "https://"
            val base = "$scheme$host"
            if (url.startsWith("/")) "$base$url" else "$base/$url"
        }
    }

    data class DownloadResult(
        val file: File,
        val sha256: String,
        val sizeBytes: Long,
    )

    companion object {
        fun fromBuildConfig(): UpdateCenterRepository? {
            val metadataUrl = (System.getProperty("dl.update.url") ?: "https://updates.example/releases.json").trim()
            // Returns null when the configured URL is blank or ends with DEFAULT_VALUE.
            if (metadataUrl.isBlank() || metadataUrl.endsWith("DEFAULT_VALUE")) return null
            return UpdateCenterRepository(metadataUrl = metadataUrl)
        }
    }
}
