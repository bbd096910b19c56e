/*
 * Turns user actions on chat messages and rooms into `ChatRepository` calls, each launched in
 * `viewModelScope`, and reports the outcome through one nullable status banner flow. Each
 * repository call returns a result handled with `onSuccess` and `onFailure`. A failure shows the
 * error's message, or a fallback string resource when the message is null. Editing first trims the
 * text and may encrypt it. Reacting is first checked against the `v6` coordinator.
 */
package com.example.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.R
import com.example.data.model.ChatMessage
import com.example.data.model.ChatRoom
import com.example.data.model.DlFeatureRestriction
import com.example.data.repository.ChatRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class DlChatViewModel(
    private val chatRepository: ChatRepository,
    private val v6: DlChatV6Coordinator
) : ViewModel() {

    /**
     * Null means no banner. Every action writes here, so the coroutine that finishes last sets the
     * shown text, whatever the order the actions started in.
     */
    private val _statusBanner = MutableStateFlow<String?>(null)

    fun editMessage(chat: ChatRoom, messageId: String, newText: String) {
        // Trimming comes before encryption, so the encrypted payload and the plain wire text both
        // come from the same trimmed string.
        val trimmed = newText.trim()
        // The triple is split into the encryption flag, content and IV, and all three go to the
        // repository. When the flag is false, the wire text is just the trimmed text.
        val (isEnc, encContent, encIv) = tryEncryptForChat(chat, trimmed)
        // Encrypted edits only send a placeholder as the visible text
        val wireText = if (isEnc) s(R.string.vm_encrypted_wire_placeholder).ifBlank { "[Encrypted message]" } else trimmed
        viewModelScope.launch {
            chatRepository.editMessage(
                chat.id,
                messageId,
                wireText,
                isEnc,
                encContent,
                encIv
            ).onSuccess {
                _statusBanner.value = s(R.string.vm_msg_edited)
            }.onFailure { error ->
                _statusBanner.value = error.message ?: s(R.string.vm_edit_failed)
            }
        }
    }

    fun deleteMessageForEveryone(chatId: String, messageId: String) {
        viewModelScope.launch {
            chatRepository.deleteMessageForEveryone(chatId, messageId)
                .onSuccess { _statusBanner.value = s(R.string.vm_msg_deleted) }
                .onFailure { error -> _statusBanner.value = error.message ?: s(R.string.vm_delete_failed) }
        }
    }

    fun toggleStarMessage(chatId: String, messageId: String) {
        viewModelScope.launch {
            chatRepository.toggleStarMessage(chatId, messageId)
                .onSuccess { _statusBanner.value = s(R.string.vm_msg_starred) }
                .onFailure { error -> _statusBanner.value = error.message ?: s(R.string.vm_star_failed) }
        }
    }

    fun toggleReaction(chatId: String, message: ChatMessage, emoji: String) {
        // A non-null result is the restriction message to show instead of reacting
        v6.checkFeatureAllowed(DlFeatureRestriction.COMMENT_POSTS)?.let {
            _statusBanner.value = it
            // Returning here means no coroutine is launched and the repository is never called for
            // this reaction.
            return
        }
        viewModelScope.launch {
            // Success sets no banner, unlike star or delete, so reactions only show text when they
            // fail.
            chatRepository.toggleReaction(chatId, message, emoji).onFailure { error ->
                _statusBanner.value = error.message ?: s(R.string.vm_react_failed)
            }
        }
    }

    fun votePoll(chatId: String, message: ChatMessage, optionIndex: Int) {
        viewModelScope.launch {
            // Votes behave the same way: only a failure updates the banner.
            chatRepository.votePoll(chatId, message, optionIndex).onFailure { error ->
                _statusBanner.value = error.message ?: s(R.string.vm_vote_failed)
            }
        }
    }

    fun pinMessage(chat: ChatRoom, message: ChatMessage) {
        viewModelScope.launch {
            chatRepository.updateChatMetadata(chat, message)
                .onSuccess { _statusBanner.value = s(R.string.vm_msg_pinned) }
                .onFailure { error -> _statusBanner.value = error.message ?: s(R.string.vm_pin_failed) }
        }
    }

    fun toggleChatArchive(chat: ChatRoom) {
        viewModelScope.launch {
            // The chat and `isArchive = true` are passed on every call, and only a failure updates
            // the banner.
            chatRepository.updateChatMetadata(chat, isArchive = true)
                .onFailure { error ->
                    _statusBanner.value = error.message ?: s(R.string.vm_archive_failed)
                }
        }
    }

}
