/*
 * Exposes chat, contact, story, call, folder, key-rotation and backup actions as fire-and-forget
 * calls that launch in viewModelScope and report their outcome by writing a text message into a
 * shared status-banner flow. The signed-in user's profile is derived by switching from the auth
 * user stream to a profile stream, and several actions read its latest value synchronously to get
 * a display name or uid. Actions gated by a feature restriction check it before launching and stop
 * early, using the returned text as the banner.
 */
package com.example.ui.viewmodel

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.R
import com.example.data.model.ContactEntry
import com.example.data.model.ContactRequest
import com.example.data.model.DlFeatureRestriction
import com.example.data.model.ChatMessage
import com.example.data.model.StoryItem
import com.example.data.model.UiState
import com.example.data.model.UserProfile
import com.example.data.repository.ChatRepository
import com.example.data.repository.UserWorkspaceRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class DlChatViewModel : ViewModel() {
    private val chatRepository: ChatRepository = DlChatApplication.chatRepository
    private val workspaceRepository: UserWorkspaceRepository = DlChatApplication.workspaceRepository
    private val v6 = DlChatV6Coordinator()

    /**
     * Holds only the most recent status message; each action overwrites it, so when two actions
     * finish close together only the later message remains.
     */
    private val _statusBanner = MutableStateFlow<String?>(null)

    /**
     * flatMapLatest drops the previous user's profile stream whenever the auth user changes; a
     * signed-out user yields Success(null). Because of Eagerly, the upstream runs for the life of
     * the view model, so reading .value returns Loading only until the first profile arrives.
     */
    private val myProfileState: StateFlow<UiState<UserProfile>> = AuthModuleProvider.authRepository.currentUser
        .flatMapLatest { firebaseUser ->
            if (firebaseUser != null) chatRepository.observeMyProfile(firebaseUser.uid) else MutableStateFlow(UiState.Success(null))
        }
        .catch { emit(UiState.Error(it.message ?: "Failed to load profile")) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, UiState.Loading)

    /**
     * Exactly one of the two branches below writes the banner, since a Result holds either a value
     * or an exception.
     */
    fun respondContactRequest(request: ContactRequest, accept: Boolean) {
        viewModelScope.launch {
            val result = workspaceRepository.respondContactRequest(request, accept)
            result.onSuccess {
                _statusBanner.value = if (accept) s(R.string.vm_contact_req_accepted) else s(R.string.vm_contact_req_declined)
            }
            // A failure with a null message falls back to the generic resource text.
            result.exceptionOrNull()?.let { _statusBanner.value = it.message ?: s(R.string.vm_contact_resp_failed) }
        }
    }

    /**
     * The restriction check runs synchronously before any coroutine starts, so a restricted user
     * never reaches the repository.
     */
    fun createStory(context: Context, text: String, bgHex: String, imageUri: Uri?, hiddenFrom: List<String>) {
        val restriction = v6.checkFeatureAllowed(DlFeatureRestriction.POST_STORIES)
        if (restriction != null) {
            _statusBanner.value = restriction
            return
        }
        // If the profile is still Loading or failed, the cast gives null and the fallback name is
        // used instead of blocking.
        val user = (myProfileState.value as? UiState.Success)?.data
        // ifBlank substitutes the literal "Member" when the result of s is blank.
        val displayName = user?.displayName ?: s(R.string.common_member_fallback).ifBlank { "Member" }
        viewModelScope.launch {
            val result = chatRepository.createStory(context, displayName, text, bgHex, imageUri, hiddenFrom)
            result.exceptionOrNull()?.let { _statusBanner.value = it.message ?: "Failed to post your status." }
        }
    }

    fun viewOrReactStory(story: StoryItem, emoji: String? = null) {
        viewModelScope.launch {
            chatRepository.markStoryViewedAndReact(story, emoji)
        }
    }

    /**
     * Follows the same restriction-then-display-name pattern as createStory, using the START_CALLS
     * restriction.
     */
    fun startCall(peer: UserProfile, callType: String) {
        val restriction = v6.checkFeatureAllowed(DlFeatureRestriction.START_CALLS)
        if (restriction != null) {
            _statusBanner.value = restriction
            return
        }
        val user = (myProfileState.value as? UiState.Success)?.data
        val displayName = user?.displayName ?: s(R.string.common_member_fallback).ifBlank { "Member" }
        viewModelScope.launch {
            val result = chatRepository.startCall(displayName, peer, callType)
            result.exceptionOrNull()?.let { _statusBanner.value = it.message ?: s(R.string.vm_call_start_failed) }
        }
    }

    fun updateCallStatus(callId: String, status: String, durationSeconds: Long) {
        viewModelScope.launch {
            val result = chatRepository.updateCallStatus(callId, status, durationSeconds)
            result.exceptionOrNull()?.let { _statusBanner.value = it.message ?: s(R.string.vm_call_update_failed) }
        }
    }

    /**
     * With no saved entry, a new contact is created already marked favourite and unblocked; with
     * an entry, only its favourite flag is inverted, so repeated calls alternate true, false,
     * true.
     */
    fun toggleContactFavorite(user: UserProfile, existing: ContactEntry?) {
        viewModelScope.launch {
            if (existing == null) {
                val toAdd = ContactEntry(
                    uid = user.uid,
                    displayName = user.displayName,
                    user_display_name = user.displayName,
                    isFavorite = true,
                    isBlocked = false,
                    savedAt = System.currentTimeMillis()
                )
                workspaceRepository.addContact(toAdd)
            } else {
                workspaceRepository.toggleFavoriteContact(user.uid, !existing.isFavorite)
            }
        }
    }

    /**
     * Mirrors toggleContactFavorite for the blocked flag: a new entry starts blocked and not
     * favourite.
     */
    fun toggleBlockUser(user: UserProfile, existing: ContactEntry?) {
        viewModelScope.launch {
            if (existing == null) {
                val toAdd = ContactEntry(
                    uid = user.uid,
                    displayName = user.displayName,
                    user_display_name = user.displayName,
                    isFavorite = false,
                    isBlocked = true,
                    savedAt = System.currentTimeMillis()
                )
                workspaceRepository.addContact(toAdd)
            } else {
                workspaceRepository.toggleBlockContact(user.uid, !existing.isBlocked)
            }
        }
    }

    /**
     * Callers can pass only a name and filter type; the other arguments default to empty id lists,
     * the "Folder" icon and sort order 0.
     */
    fun createFolder(name: String, filterType: String, includeIds: List<String> = emptyList(), excludeIds: List<String> = emptyList(), iconName: String = "Folder", sortOrder: Int = 0) {
        viewModelScope.launch {
            val result = workspaceRepository.createFolder(name, filterType, includeIds, excludeIds, iconName, sortOrder)
            result.onSuccess { _statusBanner.value = s(R.string.vm_folder_created) }
            result.exceptionOrNull()?.let { _statusBanner.value = it.message ?: s(R.string.vm_folder_failed) }
        }
    }

    fun deleteFolder(folderId: String) {
        viewModelScope.launch {
            val result = workspaceRepository.deleteFolder(folderId)
            result.onSuccess { _statusBanner.value = s(R.string.vm_folder_deleted) }
            result.exceptionOrNull()?.let { _statusBanner.value = it.message ?: s(R.string.vm_folder_failed) }
        }
    }

    // ─── SECURITY & ENCRYPTED BACKUP ────────────────────────────
    fun rotateIdentityKeys(context: Context) {
        // New keys are generated first; the public key is sent only when a profile uid is
        // available, and the private key is stored locally only after the server accepts it.
        viewModelScope.launch {
            val newKeys = generateKeys()
            val me = (myProfileState.value as? UiState.Success)?.data
            if (me != null) {
                val result = chatRepository.rotateForwardSecrecyKeys(me.uid, newKeys.publicKey)
                result.onSuccess {
                    AuthModuleProvider.authRepository.savePrivateKey(context, newKeys.privateKey)
                    _statusBanner.value = s(R.string.vm_keys_rotated)
                }
                result.exceptionOrNull()?.let { _statusBanner.value = it.message ?: s(R.string.vm_keys_sync_failed) }
            } else {
                _statusBanner.value = s(R.string.vm_error_load_profile)
            }
        }
    }

    fun exportEncryptedBackup(context: Context, uri: Uri, passphrase: String) {
        viewModelScope.launch {
            val me = (myProfileState.value as? UiState.Success)?.data
            if (me == null) {
                _statusBanner.value = s(R.string.vm_error_load_profile)
                return@launch
            }
            // A null activity list is treated as no conversations, which produces a backup with no
            // messages.
            val chats = chatRepository.activityFolder.value ?: emptyList()
            val msgsMap = mutableMapOf<String, List<ChatMessage>>()
            // Messages are fetched one conversation at a time; a repeated conversationId
            // overwrites its earlier map entry.
            for (chat in chats) {
                val msgs = chatRepository.getMessagesSync(chat.conversationId)
                msgsMap[chat.conversationId] = msgs
            }

            // The plain data is built first and then encrypted with the passphrase, so only the
            // encrypted text reaches the output stream.
            val plainTextData = DlChatV6Coordinator.buildPlainBackupData(me, chats, msgsMap)
            val encryptedPayload = DlChatV6Coordinator.encryptBackup(plainTextData, passphrase)

            try {
                // toByteArray uses UTF-8 on Android, and use closes the stream even if the write
                // throws. The try block covers only opening and writing, so failures in the fetch,
                // build or encrypt steps above are not caught here.
                context.contentResolver.openOutputStream(uri)?.use { out ->
                    out.write(encryptedPayload.toByteArray())
                }
                _statusBanner.value = s(R.string.vm_backup_saved)
            } catch (e: Exception) {
                e.printStackTrace()
                // The exception message is passed as a format argument; orEmpty turns a null
                // message into an empty string.
                _statusBanner.value = s(R.string.vm_backup_read_error, e.message.orEmpty())
            }
        }
    }

}
