/*
 * Turns a JSON release feed into immutable release records. parseFeed parses the body and builds
 * each entry of the releases array through fromJson, then chooses the latest release. fromJson
 * reads every field with a default, so absent keys never throw; it lowercases hashes and drops
 * blank notes. Each split part goes through parseApkPart. A malformed release or part entry is
 * skipped instead of failing the whole feed.
 */
package com.example.core

import org.json.JSONException
import org.json.JSONObject

/**
 * Release metadata read from a release feed.
 *
 * A release ships its APK either as a single [downloadUrl] or split into an
 * ordered list of [apkParts].
 */
data class AppReleaseInfo(
    val versionName: String,
    val versionCode: Int,
    val channel: String = "stable",
    val releaseDate: String = "",
    val downloadUrl: String,
    val sha256: String = "",
    val fileSizeBytes: Long = 0L,
    val releaseNotes: List<String> = emptyList(),
    val apkParts: List<ApkPart> = emptyList()
) {
    /**
     * True whenever at least one part parsed, so a release carrying both a downloadUrl and parts
     * counts as multi-part.
     */
    val isMultiPart: Boolean get() = apkParts.isNotEmpty()

    data class ApkPart(
        val url: String,
        val sizeBytes: Long = 0L,
        val sha256: String = ""
    )

    companion object {
        // A missing url yields an empty string and a missing size yields 0; the hash is lowercased
        // the same way as the top-level sha256.
        private fun parseApkPart(obj: JSONObject): ApkPart {
            return ApkPart(
                url = obj.optString("url"),
                sizeBytes = obj.optLong("sizeBytes", 0L),
                sha256 = obj.optString("sha256").lowercase()
            )
        }

        // A blank or absent channel becomes stable, and notes are trimmed with empties removed, so
        // [" a ", ""] gives ["a"]; an apkParts element that is not an object is dropped.
        fun fromJson(obj: JSONObject): AppReleaseInfo {
            return AppReleaseInfo(
                versionName = obj.optString("versionName"),
                versionCode = obj.optInt("versionCode", 0),
                channel = obj.optString("channel", "stable").ifBlank { "stable" },
                releaseDate = obj.optString("releaseDate"),
                downloadUrl = obj.optString("downloadUrl"),
                sha256 = obj.optString("sha256").lowercase(),
                fileSizeBytes = obj.optLong("fileSizeBytes", 0L),
                releaseNotes = obj.optJSONArray("releaseNotes")?.let { array ->
                    (0 until array.length())
                        .map { array.optString(it).trim() }
                        .filter { it.isNotEmpty() }
                }.orEmpty(),
                apkParts = obj.optJSONArray("apkParts")?.let { array ->
                    (0 until array.length()).mapNotNull { index ->
                        runCatching { parseApkPart(array.getJSONObject(index)) }.getOrNull()
                    }
                }.orEmpty()
            )
        }

        /**
         * Parses a release feed into the latest [AppReleaseInfo] and the list
         * of all releases that could be parsed.
         */
        @Throws(JSONException::class)
        fun parseFeed(body: String): Pair<AppReleaseInfo, List<AppReleaseInfo>> {
            // Throws JSONException when the body is not a JSON object, and
            // IllegalArgumentException when no entry survives parsing.
            val root = JSONObject(body)
            val releases = root.optJSONArray("releases")?.let { array ->
                (0 until array.length()).mapNotNull { index ->
                    runCatching { fromJson(array.getJSONObject(index)) }.getOrNull()
                }
            }.orEmpty()

            // Prefer the feed's explicit `latest` entry; otherwise fall back to
            // the first entry in the release list.
            val latest = root.optJSONObject("latest")
                ?.let { runCatching { fromJson(it) }.getOrNull() }
                ?: releases.firstOrNull()
                ?: throw IllegalArgumentException("Release feed contains no usable entries.")

            // The latest entry need not appear in releases, which may be empty when latest parsed.
            return latest to releases
        }
    }
}
