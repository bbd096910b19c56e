/*
 * Exports the installed APK to a URI the user chose and reports progress through three pieces of
 * state. The busy flag is raised and an in-progress status is set before the copy. The copy's
 * Result then sets a success status with the formatted size, or an error status. The flag is
 * lowered last.
 */
package com.example.ui.screens

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.example.R
import com.example.core.AppApkInfo
import com.example.core.LocalStorageManager

/** Exporte l'APK installé (`apkInfo.sourcePath`) vers l'URI choisie et met à jour l'état d'export. */
suspend fun exportApk(
    context: Context,
    uri: Uri,
    apkInfo: AppApkInfo,
    isExportingApk: MutableState<Boolean>,
    apkExportError: MutableState<Boolean>,
    apkExportStatus: MutableState<String?>,
) {
    isExportingApk.value = true
    // Clears any error left from an earlier attempt.
    apkExportError.value = false
    apkExportStatus.value = context.getString(R.string.settings_apk_exporting)
    val result = LocalStorageManager.exportInstalledApk(context, uri, apkInfo.sourcePath)
    result.onSuccess { sizeBytes ->
        apkExportError.value = false
        apkExportStatus.value = context.getString(
            R.string.settings_apk_export_success,
            LocalStorageManager.formatByteCount(sizeBytes),
        )
    }
    result.onFailure {
        apkExportError.value = true
        // A null source path gets the "unavailable" message. Any other failure gets the generic
        // "failed" message.
        apkExportStatus.value = if (apkInfo.sourcePath == null) {
            context.getString(R.string.settings_apk_export_unavailable)
        } else {
            context.getString(R.string.settings_apk_export_failed)
        }
    }
    isExportingApk.value = false
}
