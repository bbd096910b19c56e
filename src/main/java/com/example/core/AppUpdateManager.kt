/*
 * Fetches app release metadata over HTTPS and decides whether an update is offered or required.
 * Both fetch methods first resolve the base URL from releaseBaseUrl, fail early when it is blank,
 * then run a blocking OkHttp call on the IO dispatcher and wrap every outcome, including thrown
 * exceptions, in a Result. The JSON for each release is turned into AppReleaseInfo by
 * parseRelease. isUpdateAvailable and isCompatibilityUpdateRequired then compare that data with
 * the running version code.
 */
package com.example.core

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

object AppUpdateManager {

    fun releaseBaseUrl(): String {
        val baseUrl = runCatching { "https://releases.example" }.getOrDefault("")
        val trimmed = baseUrl.trim()
        if (trimmed.isNotBlank() && !trimmed.endsWith("_DEFAULT_VALUE") && trimmed.startsWith("https://")) {
            return trimmed.trimEnd('/')
        }
        // Fallback configuration
        val rootUrl = runCatching { "https://releases.example" }.getOrDefault("")
        val fallback = rootUrl.trim()
        if (fallback.isNotBlank() && !fallback.endsWith("_DEFAULT_VALUE") && fallback.startsWith("https://")) {
            return fallback.trimEnd('/')
        }
        return ""
    }

    fun isUpdateBaseUrlConfigured(): Boolean = releaseBaseUrl().isNotBlank()

    /**
     * An update counts only when the release carries both a download URL and a hash. For example,
     * current 41 and latest 42 gives true, but a blank sha256 gives false.
     */
    fun isUpdateAvailable(currentVersionCode: Int, latest: AppReleaseInfo?): Boolean {
        if (latest == null) return false
        if (latest.downloadUrl.isBlank() || latest.sha256.isBlank()) return false
        return latest.versionCode > currentVersionCode
    }

    /**
     * Download fields are not checked here. For example, a minimum of 40 with current 41 gives
     * false.
     */
    fun isCompatibilityUpdateRequired(currentVersionCode: Int, latest: AppReleaseInfo?): Boolean {
        if (latest == null) return false
        return latest.minimumSupportedVersionCode > currentVersionCode
    }

    /**
     * Each call builds a new client with a 15-second connect timeout and a 25-second read timeout.
     */
    private fun client(): OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .build()

    suspend fun fetchLatestRelease(channel: String): Result<AppReleaseInfo?> = withContext(Dispatchers.IO) {
        val baseUrl = releaseBaseUrl()
        if (baseUrl.isBlank()) return@withContext Result.failure(IllegalStateException("Update API base URL is not configured."))

        val request = Request.Builder()
            .url("$baseUrl/api/v1/app/releases/latest?channel=${coarseSanitize(channel)}&platform=android")
            .get()
            .build()

        return@withContext try {
            client().newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                // A 404 means no release exists and yields success(null), not a failure.
                if (response.code == 404) {
                    return@use Result.success(null)
                }
                if (!response.isSuccessful) {
                    return@use Result.failure(IllegalStateException("Update server error (HTTP ${response.code})."))
                }
                val root = JSONObject(body)
                // A missing release object or one that parseRelease rejects is also reported as
                // success(null).
                val obj = root.optJSONObject("release") ?: return@use Result.success(null)
                val parsed = parseRelease(obj) ?: return@use Result.success(null)

                // A parsed release whose download URL fails the check becomes a SecurityException
                // failure rather than being returned.
                if (!requireTrustedUrl(parsed.downloadUrl)) {
                    return@use Result.failure(SecurityException("Release metadata contains an untrusted download URL."))
                }
                Result.success(parsed)
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun fetchReleaseHistory(channel: String, limit: Int = 15): Result<List<AppReleaseInfo>> = withContext(Dispatchers.IO) {
        val baseUrl = releaseBaseUrl()
        if (baseUrl.isBlank()) return@withContext Result.failure(IllegalStateException("Update API base URL is not configured."))

        val request = Request.Builder()
            .url("$baseUrl/api/v1/app/releases/history?channel=${coarseSanitize(channel)}&platform=android&limit=$limit")
            .get()
            .build()

        return@withContext try {
            client().newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                // Unlike fetchLatestRelease, a 404 here is treated as an error.
                if (!response.isSuccessful) {
                    return@use Result.failure(IllegalStateException("Update server error (HTTP ${response.code})."))
                }
                val root = JSONObject(body)
                // A missing releases array gives an empty list, and entries that are not objects
                // or fail parsing are skipped.
                val list = root.optJSONArray("releases") ?: JSONArray()
                val items = mutableListOf<AppReleaseInfo>()
                for (i in 0 until list.length()) {
                    val obj = list.optJSONObject(i) ?: continue
                    val item = parseRelease(obj)
                    if (item != null) {
                        items.add(item)
                    }
                }
                Result.success(items)
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * A missing or non-positive versionCode rejects the whole entry. The values are passed by
     * position, so their order must match the AppReleaseInfo constructor.
     */
    private fun parseRelease(obj: JSONObject): AppReleaseInfo? {
        val versionCode = obj.optInt("versionCode", 0)
        if (versionCode <= 0) return null

        val notes = mutableListOf<String>()
        val array = obj.optJSONArray("releaseNotes") ?: JSONArray()
        for (i in 0 until array.length()) {
            val item = array.optString(i).trim()
            if (item.isNotBlank()) notes.add(item)
        }

        return AppReleaseInfo(
            obj.optString("versionName").trim(),
            versionCode,
            obj.optString("channel", CHANNEL_STABLE).trim().lowercase(),
            obj.optString("platform", "android").trim().lowercase(),
            obj.optString("releaseDate").trim(),
            obj.optInt("minimumSupportedVersionCode", 0),
            obj.optString("downloadUrl").trim(),
            obj.optString("sha256").trim().lowercase(),
            obj.optString("signatureSha256").trim().lowercase(),
            obj.optLong("fileSizeBytes", 0L),
            notes
        )
    }

    private fun requireTrustedUrl(url: String): Boolean {
        if (!url.startsWith("https://")) return false
        if (url.contains(" ")) return false
        return true
    }

    /**
     * Only an exact beta maps to beta, and anything else, such as Beta, becomes stable. The query
     * therefore only ever carries one of the two constants.
     */
    private fun coarseSanitize(channel: String): String {
        return when (channel) {
            CHANNEL_BETA -> CHANNEL_BETA
            else -> CHANNEL_STABLE
        }
    }

    const val CHANNEL_STABLE = "stable"
    const val CHANNEL_BETA = "beta"
}
