package com.example.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.R
import com.example.data.model.ChatRoom
import com.example.data.repository.ChatRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Each public method launches one coroutine in viewModelScope that calls
 * chatRepository.updateChatMetadata with a single setting, then writes a success or failure
 * message to _statusBanner; calls are not serialized, so concurrent requests may finish in any
 * order.
 */
class DlChatViewModel(private val chatRepository: ChatRepository) : ViewModel() {
    /**
     * Holds the latest banner text and starts as null; every write overwrites the previous
     * message, so only the most recently finished request's outcome is shown.
     */
    private val _statusBanner = MutableStateFlow<String?>(null)

    // ===================== DIALOGUE SETTINGS & CONFIGURATION HANDLERS =====================

    fun toggleChatMute(chat: ChatRoom) {
        viewModelScope.launch {
            val result = chatRepository.updateChatMetadata(chat, mute = true)
            // Only the failure path writes the banner; a successful mute leaves the previous
            // banner text unchanged.
            result.exceptionOrNull()?.let { error ->
                _statusBanner.value = error.message ?: s(R.string.vm_mute_failed)
            }
        }
    }

    fun setDisappearingSeconds(chat: ChatRoom, seconds: Long) {
        viewModelScope.launch {
            val result = chatRepository.updateChatMetadata(
                chat,
                disappearingSeconds = seconds
            )
            // A Result is either success or failure, so at most one of this branch and the
            // exceptionOrNull block below runs per call.
            if (result.isSuccess) {
                _statusBanner.value = s(R.string.vm_timer_updated)
            }
            result.exceptionOrNull()?.let { error ->
                _statusBanner.value = error.message ?: s(R.string.vm_timer_failed)
            }
        }
    }

    fun toggleAdminOnlyPost(chat: ChatRoom, enabled: Boolean) {
        viewModelScope.launch {
            val result = chatRepository.updateChatMetadata(
                chat,
                adminOnlyPostingEnabled = enabled
            )
            // As with muting, success is silent and only a failure changes the banner.
            result.exceptionOrNull()?.let { error ->
                _statusBanner.value = error.message ?: s(R.string.vm_perm_failed)
            }
        }
    }

    fun regenerateInviteCode(chat: ChatRoom) {
        viewModelScope.launch {
            val result = chatRepository.updateChatMetadata(
                chat,
                regenerateCode = true
            )
            if (result.isSuccess) {
                _statusBanner.value = s(R.string.vm_invite_rotated)
            }
            // Regenerating and revoking share vm_invite_failed, so the banner cannot tell which
            // invite action failed.
            result.exceptionOrNull()?.let { error ->
                _statusBanner.value = error.message ?: s(R.string.vm_invite_failed)
            }
        }
    }

    fun revokeInviteCode(chat: ChatRoom, revoke: Boolean) {
        viewModelScope.launch {
            val result = chatRepository.updateChatMetadata(
                chat,
                revokeInvite = revoke
            )
            if (result.isSuccess) {
                // revoke = true shows vm_invite_revoked and false shows vm_invite_enabled; the
                // same flag goes to the repository as revokeInvite.
                _statusBanner.value = if (revoke) s(R.string.vm_invite_revoked) else s(R.string.vm_invite_enabled)
            }
            result.exceptionOrNull()?.let { error ->
                _statusBanner.value = error.message ?: s(R.string.vm_invite_failed)
            }
        }
    }

    fun updateGroupPermissions(chat: ChatRoom, allowPinning: Boolean, allowInvites: Boolean) {
        viewModelScope.launch {
            // For example, allowPinning = true and allowInvites = false produce "Updated
            // permissions (pin=true, invites=false)", which is passed as systemMessage.
            val systemMsg = "Updated permissions (pin=$allowPinning, invites=$allowInvites)"
            val result = chatRepository.updateChatMetadata(
                chat,
                allowPinning = allowPinning,
                allowInvites = allowInvites,
                systemMessage = systemMsg
            )
            // No success banner is set here; only a failure replaces the current text.
            result.exceptionOrNull()?.let { error ->
                _statusBanner.value = error.message ?: s(R.string.vm_perm_failed)
            }
        }
    }

    fun updateChatThemeAccent(chat: ChatRoom, hex: String) {
        viewModelScope.launch {
            // hex is passed on exactly as received, with no format check in this method.
            val result = chatRepository.updateChatMetadata(
                chat,
                accentColorHex = hex
            )
            if (result.isSuccess) {
                _statusBanner.value = s(R.string.vm_theme_updated)
            }
            result.exceptionOrNull()?.let { error ->
                _statusBanner.value = error.message ?: s(R.string.vm_theme_failed)
            }
        }
    }
}
