/*
 * Carries version details, an optional APK size and path, and a suggested file name.
 */
package com.example.core

data class AppApkInfo(
    val versionName: String,
    val versionCode: Long,
    val apkSizeBytes: Long?,
    val sourcePath: String?,
    val suggestedFileName: String
)
