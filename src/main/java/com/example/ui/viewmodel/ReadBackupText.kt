/*
 * Reads the content URI's whole text as UTF-8 on the IO dispatcher, returning null when no stream
 * opens.
 */
package com.example.ui.viewmodel

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun DlChatViewModel.readBackupText(context: Context, uri: Uri): String? = withContext(Dispatchers.IO) {
    context.contentResolver.openInputStream(uri)?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
}
