/*
 * Reads a picked URI's metadata through LocalStorageManager on the IO dispatcher, so that callers
 * on the main thread never block on content resolver queries.
 */
package com.example.ui.viewmodel

import android.content.Context
import android.net.Uri
import com.example.core.LocalStorageManager
import com.example.core.PickedFileMetadata
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun DlChatViewModel.readPickedFileMetadata(context: Context, uri: Uri): PickedFileMetadata =
    withContext(Dispatchers.IO) {
        LocalStorageManager.readUriMetadata(context, uri)
    }
