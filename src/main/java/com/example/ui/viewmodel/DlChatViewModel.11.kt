/*
 * Runs AI helper actions for a chat screen, passing chat text to the AI repository and writing
 * outcomes into shared private state flows. Each action checks its input first, then launches a
 * coroutine in the view model scope and awaits a Result. Success goes to a result flow, a callback
 * or a saved transcript, and failure goes to the status banner. Chats with end-to-end encryption
 * are never sent as AI context.
 */
package com.example.ui.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.R
import com.example.data.model.ChatMessage
import com.example.data.model.ChatRoom
import com.example.data.repository.AuthRepository
import com.example.data.repository.ChatRepository
import com.example.data.repository.DlAiRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class DlChatViewModel(
    private val authRepository: AuthRepository,
    private val chatRepository: ChatRepository,
    private val aiRepository: DlAiRepository
) : ViewModel() {

    /**
     * Read once at construction; chat titles in the search context are resolved against this id.
     */
    private val currentUserId = authRepository.getCurrentUserId() ?: "me_user"

    // Banners / Status
    private val _statusBanner = MutableStateFlow<String?>(null)

    /**
     * Set before and cleared after every awaited AI call except smart replies; when calls overlap,
     * the first one to finish clears it.
     */
    private val _aiBusy = MutableStateFlow(false)

    private val _smartReplies = MutableStateFlow<List<String>>(emptyList())

    private val _aiExplainResult = MutableStateFlow<String?>(null)

    private val _aiSearchResult = MutableStateFlow<String?>(null)

    fun explainMessage(message: ChatMessage) {
        viewModelScope.launch {
            _aiBusy.value = true
            val result = aiRepository.explainMessage(message.text)
            if (result.isSuccess) {
                _aiExplainResult.value = result.getOrThrow()
            }
            // A Result is either success or failure, so only one branch writes state; a failure
            // with a null message falls back to a string resource.
            result.exceptionOrNull()?.let {
                _statusBanner.value = it.message ?: s(R.string.vm_ai_explain_fallback)
            }
            _aiBusy.value = false
        }
    }

    fun aiSearchAssist(query: String, chats: List<ChatRoom>) {
        val cleanQ = query.trim()
        if (cleanQ.isEmpty()) return

        // Only chats without end-to-end encryption are passed to the AI as context.
        val contextLines = chats.filter {
            !it.e2eeEnabled && it.lastMessageText.isNotBlank()
        }.take(25).joinToString("\n") { "- [${it.type}] ${it.resolveTitle(currentUserId)}: ${it.lastMessageText}" }

        if (contextLines.isBlank()) {
            _aiSearchResult.value = s(R.string.vm_ai_e2ee_search_blocked)
            return
        }
        viewModelScope.launch {
            _aiBusy.value = true
            val result = aiRepository.aiSearchAssist(cleanQ, contextLines)
            if (result.isSuccess) {
                _aiSearchResult.value = result.getOrThrow()
            }
            result.exceptionOrNull()?.let {
                _statusBanner.value = it.message ?: s(R.string.vm_ai_search_fallback)
            }
            _aiBusy.value = false
        }
    }

    fun suggestSmartReplies(chat: ChatRoom, messages: List<ChatMessage>) {
        if (chat.e2eeEnabled) {
            _statusBanner.value = s(R.string.vm_ai_e2ee_replies_blocked)
            return
        }
        // takeLast runs before the filter: if 2 of the last 5 messages are deleted, only 3 lines
        // are sent. If none remain, the method returns without a banner.
        val recent = messages.takeLast(5).filter { !it.deletedForEveryone && it.text.isNotBlank() }
        val contextStr = recent.joinToString("\n") { "${it.senderName}: ${it.text}" }
        if (contextStr.isBlank()) return

        viewModelScope.launch {
            val result = aiRepository.generateSmartReplies(contextStr)
            if (result.isSuccess) {
                _smartReplies.value = result.getOrThrow()
            }
            result.exceptionOrNull()?.let {
                _statusBanner.value = it.message ?: s(R.string.vm_ai_smart_reply_failed)
            }
        }
    }

    /**
     * The rewritten text is passed only to onResult, inside the coroutine; nothing is stored in
     * state.
     */
    fun rewriteDraft(draft: String, tone: String, onResult: (String) -> Unit) {
        if (draft.isBlank()) return
        viewModelScope.launch {
            _aiBusy.value = true
            val result = aiRepository.rewriteDraft(draft, tone)
            if (result.isSuccess) {
                onResult(result.getOrThrow())
            }
            result.exceptionOrNull()?.let {
                _statusBanner.value = it.message ?: s(R.string.vm_ai_rewrite_failed)
            }
            _aiBusy.value = false
        }
    }

    fun summarizeVoiceMessageTranscript(chatId: String, messageId: String, transcriptText: String) {
        if (transcriptText.isBlank()) return
        viewModelScope.launch {
            _aiBusy.value = true
            val result = aiRepository.summarizeVoiceTranscript(transcriptText)
            if (result.isSuccess) {
                val summary = result.getOrThrow()
                // The AI summary, not the raw transcript, is saved for the message, and the done
                // banner is set once the save call returns.
                chatRepository.saveMessageAiTranscript(chatId, messageId, summary)
                _statusBanner.value = s(R.string.vm_ai_voice_done)
            }
            result.exceptionOrNull()?.let {
                _statusBanner.value = it.message ?: s(R.string.vm_ai_voice_summary_fallback)
            }
            _aiBusy.value = false
        }
    }

    fun signOut(context: android.content.Context) {
        // Runs in the view model scope, so it is cancelled if the view model is cleared first.
        viewModelScope.launch {
            authRepository.signOut(context)
        }
    }
}
