/*
 * Runs chat-member, saved-note and contact-request actions in viewModelScope and reports each
 * outcome through one shared banner flow. Every repository call returns a Result: success writes a
 * resource string, and failure writes the error's message or a fallback string. Member changes all
 * go through updateChatMetadata, while notes and contact requests go through the workspace
 * repository. Because every action writes the same field, whichever coroutine finishes last
 * decides the banner text.
 */
package com.example.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.R
import com.example.data.model.ChatRoom
import com.example.data.model.DlFeatureRestriction
import com.example.data.model.UiState
import com.example.data.model.UserProfile
import com.example.data.repository.ChatRepository
import com.example.data.repository.UserWorkspaceRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

// This file is an excerpt of the class DlChatViewModel. It holds the coroutine actions that
// manage chat members, saved notes and contact requests, and reports their results in a status banner.
// Members used here but declared elsewhere in the class:
//   fun s(resId: Int, vararg args: Any): String
class DlChatViewModel(
    private val chatRepository: ChatRepository,
    private val workspaceRepository: UserWorkspaceRepository,
    private val currentUserId: String,
    private val myProfileState: StateFlow<UiState<UserProfile>>,
    private val v6: DlChatV6Coordinator
) : ViewModel() {
    /**
     * Starts as null. Nothing here resets it, so each message stays until the next outcome
     * overwrites it.
     */
    private val _statusBanner = MutableStateFlow<String?>(null)

    /**
     * Each member action passes only its own named argument to updateChatMetadata and leaves the
     * others at their defaults, so one call makes one change.
     */
    fun addMemberToChat(chat: ChatRoom, user: UserProfile) {
        viewModelScope.launch {
            chatRepository.updateChatMetadata(chat = chat, addMember = user).onSuccess {
                _statusBanner.value = s(R.string.vm_member_added, user.displayName)
            }.onFailure {
                // A failure whose message is null falls back to the resource string. A non-null
                // message, even an empty one, is shown unchanged.
                _statusBanner.value = it.message ?: s(R.string.vm_member_add_failed)
            }
        }
    }

    fun promoteMemberAdmin(chat: ChatRoom, uid: String) {
        viewModelScope.launch {
            chatRepository.updateChatMetadata(chat = chat, promoteAdminUid = uid).onSuccess {
                _statusBanner.value = s(R.string.vm_member_promoted)
            }.onFailure {
                _statusBanner.value = it.message ?: s(R.string.vm_member_promote_failed)
            }
        }
    }

    fun removeMemberFromChat(chat: ChatRoom, uid: String) {
        viewModelScope.launch {
            chatRepository.updateChatMetadata(chat = chat, removeMemberUid = uid).onSuccess {
                _statusBanner.value = s(R.string.vm_member_removed)
            }.onFailure {
                _statusBanner.value = it.message ?: s(R.string.vm_member_remove_failed)
            }
        }
    }

    // --- Personal Workspace & Vault Actions ---
    fun saveMessageOrNote(text: String, sourceChatName: String, sourceMessageId: String? = null, category: String = "SAVED") {
        // Called with only text and chat name, the note is saved with a null source message id and
        // category "SAVED".
        viewModelScope.launch {
            workspaceRepository.savePersonalNoteOrMessage(text, sourceChatName, sourceMessageId, category).onSuccess {
                _statusBanner.value = s(R.string.vm_saved_to_vault)
            }.onFailure {
                _statusBanner.value = it.message ?: s(R.string.vm_save_failed)
            }
        }
    }

    fun deleteSavedNote(savedId: String) {
        viewModelScope.launch {
            workspaceRepository.deleteSavedMessage(savedId).onSuccess {
                _statusBanner.value = s(R.string.vm_note_deleted)
            }.onFailure {
                _statusBanner.value = it.message ?: s(R.string.vm_delete_failed)
            }
        }
    }

    fun sendContactRequest(target: UserProfile) {
        // The check runs synchronously before any coroutine starts, so a blocked request never
        // reaches the repository and the restriction text replaces the banner.
        val restrictionMsg = v6.checkFeatureAllowed(DlFeatureRestriction.SEND_INVITES)
        if (restrictionMsg != null) {
            _statusBanner.value = restrictionMsg
            return
        }
        // Without a loaded own profile, a minimal stand-in is built from the current user id
        val mine = (myProfileState.value as? UiState.Success)?.data ?: UserProfile(
            userKey = currentUserId,
            username = "member",
            displayName = s(R.string.common_member_fallback).ifBlank { "Member" }
        )
        // The sender profile is fixed before launch, so a profile that loads later is not used by
        // this request. If the fallback string is blank, the literal "Member" is sent as the
        // display name.
        viewModelScope.launch {
            workspaceRepository.sendContactRequest(mine, target).onSuccess {
                // The success text names the target, not the sender.
                _statusBanner.value = s(R.string.vm_contact_req_sent, target.displayName)
            }.onFailure {
                _statusBanner.value = it.message ?: s(R.string.vm_contact_req_failed)
            }
        }
    }

}
