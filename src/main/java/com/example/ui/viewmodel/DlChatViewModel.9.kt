/*
 * Runs user actions (restoring notes from an encrypted backup, saving the profile or settings,
 * revoking a device and sending a report), each in its own coroutine on viewModelScope. Every
 * action calls a repository and turns the outcome into text in one status banner. On success it
 * shows a fixed string. On failure it shows the exception message, or a fallback string when there
 * is none. The banner is the only shared state, so whichever action finishes last decides what it
 * shows.
 */
package com.example.ui.viewmodel

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.R
import com.example.data.model.UserProfile
import com.example.data.model.UserSetting
import com.example.data.repository.AppearancePrefs
import com.example.data.repository.PreferencesRepository
import com.example.data.repository.UserWorkspaceRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

class DlChatViewModel(
    private val workspaceRepository: UserWorkspaceRepository,
    private val preferencesRepository: PreferencesRepository
) : ViewModel() {

    /**
     * Holds the latest status text and starts as null; each action overwrites it rather than
     * queueing messages.
     */
    private val _statusBanner = MutableStateFlow<String?>(null)
    val statusBanner: StateFlow<String?> = _statusBanner.asStateFlow()

    /**
     * Reads the backup on the IO dispatcher, decrypts it on Default, then saves each usable note
     * from "savedNotes" under the RESTORED category. A null from reading or from decrypting
     * becomes an exception whose message ends up in the banner.
     */
    fun restoreEncryptedBackup(context: Context, uri: Uri, passphrase: String) {
        viewModelScope.launch {
            try {
                val blob = withContext(Dispatchers.IO) { readRawBackup(context, uri) }
                    ?: throw IllegalStateException(s(R.string.vm_backup_read_error))
                val json = withContext(Dispatchers.Default) { decryptBackupJson(blob, passphrase) }
                    ?: throw IllegalArgumentException(s(R.string.vm_backup_wrong_pass))
                val root = JSONObject(json)
                // A backup without "savedNotes" restores nothing and reports a count of zero
                // instead of failing.
                val notes = root.optJSONArray("savedNotes") ?: JSONArray()
                var count = 0
                // At most 25 notes are restored from one backup
                for (i in 0 until minOf(notes.length(), 25)) {
                    val item = notes.getJSONObject(i)
                    // Missing or blank text skips the entry without incrementing count.
                    val text = item.optString("text").takeIf { it.isNotBlank() } ?: continue
                    val saved = workspaceRepository.savePersonalNoteOrMessage(
                        text = text,
                        title = item.optString("source", s(R.string.settings_vault_badge)),
                        category = "RESTORED"
                    )
                    if (saved.isSuccess) count++
                }
                // Reports only the notes actually saved, not the entries scanned.
                _statusBanner.value = s(R.string.vm_backup_restored, count)
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the coroutine is not caught by the generic handler
                // below and shown as a failed restore.
                throw e
            } catch (e: Exception) {
                // Also catches JSON parse errors and non-object array items; a message-less
                // exception shows the wrong-passphrase text.
                _statusBanner.value = e.message ?: s(R.string.vm_backup_wrong_pass)
            }
        }
    }

    /**
     * Builds a UserProfile from the arguments and saves it through the repository. If avatarUri
     * cannot be resolved to a local path, an error is shown, but the save still goes ahead with no
     * avatar path.
     */
    fun updateProfile(
        context: Context,
        username: String,
        displayName: String,
        bio: String,
        avatarColor: String,
        avatarUri: Uri?,
        onlineStatus: String,
        showLastSeen: Boolean,
        showOnline: Boolean,
        readReceipts: Boolean,
        discoverable: Boolean,
        twoFactorEnabled: Boolean = false,
        profilePhotoVisibility: String = "EVERYONE",
        statusMessage: String? = null
    ) {
        viewModelScope.launch {
            // Stays null when no avatar was given, so avatarPath is saved as null in that case
            // too.
            var finalAvatarPath: String? = null

            if (avatarUri != null) {
                val localPath = resolveFilePathFromUri(context, avatarUri)
                if (localPath != null) {
                    finalAvatarPath = localPath
                } else {
                    _statusBanner.value = s(R.string.vm_photo_read_error)
                }
            }

            val updateProfile = UserProfile(
                displayName = displayName,
                username = username,
                bio = bio,
                avatarColor = avatarColor,
                avatarPath = finalAvatarPath,
                onlineStatus = onlineStatus,
                showLastSeen = showLastSeen,
                showOnline = showOnline,
                readReceipts = readReceipts,
                discoverable = discoverable,
                twoFactorEnabled = twoFactorEnabled,
                profilePhotoVisibility = profilePhotoVisibility,
                statusMessage = statusMessage
            )

            val result = workspaceRepository.updateUserProfile(updateProfile)
            // A Result is either a success or a failure, so only one of these two branches writes
            // the banner.
            if (result.isSuccess && (avatarUri == null || finalAvatarPath != null)) {
                _statusBanner.value = s(R.string.vm_profile_saved)
            }
            if (result.exceptionOrNull() != null) {
                _statusBanner.value = result.exceptionOrNull()?.message ?: s(R.string.vm_profile_failed)
            }
        }
    }

    /**
     * Appearance fields are stored first, with fontScale converted to Float, and nothing here
     * undoes them if the repository update fails.
     */
    fun updateSettings(setting: UserSetting) {
        viewModelScope.launch {
            preferencesRepository.saveAppearance(
                AppearancePrefs(
                    themeMode = setting.themeMode,
                    accentColorHex = setting.accentColorHex,
                    bubbleStyle = setting.bubbleStyle,
                    fontScale = setting.fontScale.toFloat(),
                    wallpaperId = setting.wallpaperId
                )
            )
            val result = workspaceRepository.updateSettings(setting)
            if (result.isSuccess) {
                _statusBanner.value = s(R.string.vm_settings_saved)
            }
            if (result.exceptionOrNull() != null) {
                _statusBanner.value = result.exceptionOrNull()?.message ?: s(R.string.vm_settings_sync_failed)
            }
        }
    }

    /**
     * Follows the same Result-to-banner pattern as the profile and settings saves.
     */
    fun revokeDevice(deviceId: String) {
        viewModelScope.launch {
            val result = workspaceRepository.revokeDevice(deviceId)
            if (result.isSuccess) {
                _statusBanner.value = s(R.string.vm_device_revoked)
            }
            if (result.exceptionOrNull() != null) {
                _statusBanner.value = result.exceptionOrNull()?.message ?: s(R.string.vm_revoke_failed)
            }
        }
    }

    /**
     * Passes the report fields unchanged and shows either a confirmation or the failure message.
     */
    fun submitReport(targetUid: String, targetType: String, reason: String) {
        viewModelScope.launch {
            val result = workspaceRepository.submitReport(targetUid, targetType, reason)
            if (result.isSuccess) {
                _statusBanner.value = s(R.string.vm_report_sent)
            }
            if (result.exceptionOrNull() != null) {
                _statusBanner.value = result.exceptionOrNull()?.message ?: s(R.string.vm_report_failed)
            }
        }
    }
}
