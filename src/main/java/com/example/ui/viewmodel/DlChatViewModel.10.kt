/*
 * Holds chat-screen state in private state flows: a status banner for error text, the AI assistant
 * conversation, a busy flag, and the latest translation and summary. Admin actions and AI requests
 * run in viewModelScope and report failures by writing the banner rather than throwing. The busy
 * flag is true while an AI request runs. askDlAi refuses to start while it is set, so only one
 * streamed reply is built at a time; summary and translation do not check it.
 */
package com.example.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.R
import com.example.data.model.AiAssistantMessage
import com.example.data.model.ChatMessage
import com.example.data.model.ChatRoom
import com.example.data.repository.DlAiRepository
import com.example.data.repository.UserWorkspaceRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class DlChatViewModel : ViewModel() {
    private val workspaceRepository = UserWorkspaceRepository()
    private val aiRepository = DlAiRepository()

    /**
     * Notice or error text for the screen; every failure path below writes here, and null means
     * nothing to show.
     */
    private val _statusBanner = MutableStateFlow<String?>(null)

    private val _aiMessages = MutableStateFlow<List<AiAssistantMessage>>(emptyList())

    private val _aiBusy = MutableStateFlow(false)
    private var aiRequestsRunning = 0
    /**
     * Target language paired with the translated text, so a result is shown with the language it
     * was requested in.
     */
    private val _translationResult = MutableStateFlow<Pair<String, String>?>(null)
    private val _summaryResult = MutableStateFlow<String?>(null)

    /**
     * Only failure is surfaced: a successful update leaves the banner unchanged. The repository's
     * message is preferred, with a localized generic text when it is null.
     */
    fun adminReviewReport(reportId: String, status: String) {
        viewModelScope.launch {
            val result = workspaceRepository.adminUpdateReportStatus(reportId, status)
            result.exceptionOrNull()?.let { error ->
                _statusBanner.value = error.message ?: s(R.string.vm_admin_action_failed)
            }
        }
    }

    /**
     * Same failure handling as adminReviewReport; success changes no state here.
     */
    fun adminToggleSuspendUser(targetUid: String, suspended: Boolean) {
        viewModelScope.launch {
            val result = workspaceRepository.adminSetUserSuspended(targetUid, suspended)
            result.exceptionOrNull()?.let { error ->
                _statusBanner.value = error.message ?: s(R.string.vm_admin_action_failed)
            }
        }
    }

    /**
     * Replaces the whole conversation with a single assistant welcome message, discarding earlier
     * turns.
     */
    fun resetAiSession() {
        _aiMessages.value = listOf(
            AiAssistantMessage(
                id = "welcome_${System.currentTimeMillis()}",
                fromUser = false,
                text = s(R.string.vm_ai_reset)
            )
        )
    }

    /**
     * Streams the DL_AI reply into an assistant bubble. Failures replace the bubble text with an
     * error message instead of crashing.
     */
    fun askDlAi(prompt: String) {
        val clean = prompt.trim()
        // Blank prompts, and prompts sent while a request is in progress, are dropped without
        // feedback.
        if (clean.isEmpty() || _aiBusy.value) return
        // History is captured before the new turn is appended, so it holds only earlier messages
        // as (fromUser, text) pairs, including any welcome text.
        val history = _aiMessages.value.map { it.fromUser to it.text }
        val userMessage = AiAssistantMessage(
            id = "u_${System.currentTimeMillis()}",
            fromUser = true,
            text = clean
        )
        // The prefix keeps this id distinct from the user message created in the same millisecond;
        // the id is how the placeholder bubble is found as chunks arrive.
        val aiMsgId = "a_${System.currentTimeMillis()}"
        _aiMessages.value = _aiMessages.value + userMessage +
            AiAssistantMessage(id = aiMsgId, fromUser = false, text = "", isStreaming = true)
        aiRequestsRunning++
        _aiBusy.value = true

        viewModelScope.launch {
            try {
                // Each chunk is appended to the placeholder, so chunks "Hel" then "lo" turn its
                // text from "" to "Hel" to "Hello"; update applies the map to the latest list.
                aiRepository.streamAssistantReply(clean, history).collect { chunk ->
                    _aiMessages.update { list ->
                        list.map { m ->
                            if (m.id == aiMsgId) m.copy(text = m.text + chunk) else m
                        }
                    }
                }
                _aiMessages.value = _aiMessages.value.map { m ->
                    if (m.id == aiMsgId) m.copy(isStreaming = false) else m
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so it is not shown as an error bubble; finally still
                // clears the busy flag.
                throw e
            } catch (e: Exception) {
                // Any partial streamed text is replaced by the error message, and the bubble stops
                // streaming.
                _aiMessages.value = _aiMessages.value.map { m ->
                    if (m.id == aiMsgId) {
                        m.copy(
                            isStreaming = false,
                            text = s(R.string.vm_ai_error, e.localizedMessage ?: "")
                        )
                    } else m
                }
            } finally {
                aiRequestsRunning--
                _aiBusy.value = aiRequestsRunning > 0
            }
        }
    }

    /** Summarizes the last 25 visible messages; end-to-end encrypted chats are blocked. */
    fun summarizeChat(chat: ChatRoom, messages: List<ChatMessage>) {
        if (chat.e2eeEnabled) {
            _statusBanner.value = s(R.string.vm_ai_e2ee_summary_blocked)
            return
        }
        // takeLast runs before the filter, so removed messages are not backfilled: 25 messages
        // with 5 deleted yield 20 lines, each as "Name: text".
        val transcript = messages
            .takeLast(25)
            .filter { !it.deletedForEveryone && it.text.isNotBlank() }
            .joinToString("\n") { "${it.senderName}: ${it.text}" }
        if (transcript.isBlank()) {
            _statusBanner.value = s(R.string.vm_ai_no_messages)
            return
        }
        viewModelScope.launch {
            aiRequestsRunning++
            _aiBusy.value = true
            aiRepository.summarizeConversation(chat.resolveTitle(getCurrentUserId()), transcript)
                .onSuccess { _summaryResult.value = it }
                .onFailure { error ->
                    _statusBanner.value =
                        error.message ?: s(R.string.vm_ai_summary_fallback)
                }
            aiRequestsRunning--
            _aiBusy.value = aiRequestsRunning > 0
        }
    }

    fun translateMessage(message: ChatMessage, language: String) {
        viewModelScope.launch {
            aiRequestsRunning++
            _aiBusy.value = true
            // On success the result is stored with its language; on failure the banner gets the
            // error message or a fallback.
            aiRepository.translateMessage(message.text, language)
                .onSuccess { _translationResult.value = language to it }
                .onFailure { error ->
                    _statusBanner.value =
                        error.message ?: s(R.string.vm_ai_translate_fallback)
                }
            aiRequestsRunning--
            _aiBusy.value = aiRequestsRunning > 0
        }
    }

}
