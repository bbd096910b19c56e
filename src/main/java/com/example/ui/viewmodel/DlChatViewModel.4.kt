/*
 * Turns chat-screen actions into outgoing messages: quiz, sticker, image, file or video, voice
 * note and poll. Every public send method runs the same steps on the calling thread: it passes a
 * restriction feature and some message text to v6.checkOutgoingMessageAllowed, and stops early
 * with any non-null result placed on the status banner. It then resolves the sender name from the
 * current profile state. Only after that does it launch a coroutine in viewModelScope that hands
 * the message to the shared ChatRepository, and outcomes land as text in _statusBanner.
 */
package com.example.ui.viewmodel

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.R
import com.example.core.LocalStorageManager
import com.example.core.RecordedVoiceClip
import com.example.data.model.ChatRoom
import com.example.data.model.DlFeatureRestriction
import com.example.data.model.DlSticker
import com.example.data.model.UiState
import com.example.data.model.UserProfile
import com.example.data.repository.ChatRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class DlChatViewModel : ViewModel() {
    /**
     * Obtained through getInstance, so every instance of this view model sends through the same
     * repository object.
     */
    private val chatRepository        = ChatRepository.getInstance()
    /**
     * Read only through .value at the moment a send starts, so later profile updates never change
     * the name of a message already sent.
     */
    private val myProfileState: StateFlow<UiState<UserProfile>> = chatRepository.myProfile
    /**
     * Starts empty, and each new blocked check, success or failure overwrites the previous text
     * instead of queueing it.
     */
    private val _statusBanner         = MutableStateFlow("")

    /** v6 coordinator — checks whether an outgoing message is allowed. */
    private val v6 = DlChatV6Coordinator.getInstance()

    /**
     * Sends a quiz message: a poll-style message whose question and options are
     * sent together with the index of the correct option and an explanation.
     */
    fun sendQuizMessage(
        chat: ChatRoom,
        question: String,
        options: List<String>,
        correctIndex: Int,
        explanation: String,
        topicId: String? = null,
    ) {
        // The question text, not the options or explanation, is what the check receives for this
        // chat's send feature.
        val editBlock = v6.checkOutgoingMessageAllowed(
            sendRestrictionFeatureForChat(chat), question)
        if (editBlock != null) {
            _statusBanner.value = editBlock
            return
        }
        // A profile that is not Success, or a Success with null data or a null displayName, falls
        // back to the resource string, and to "Member" when that resolves blank.
        val senderName = when (val state = myProfileState.value) {
            is UiState.Success -> state.data?.displayName
            else -> null
        } ?: s(R.string.common_member_fallback).ifBlank { "Member" }
        // The coroutine is tied to viewModelScope, so a send still in flight is cancelled when the
        // view model is cleared.
        viewModelScope.launch {
            val res = chatRepository.sendMessage(
                chat = chat,
                senderName = senderName,
                type = "QUIZ",
                text = question,
                pollQuestion = question,
                pollOptions = options,
                quizCorrectIndex = correctIndex,
                quizExplanation = explanation,
                topicId = topicId
            )
            // Quiz and file sends set a success banner, while sticker and poll sends leave the
            // banner unchanged on success.
            if (res.isSuccess) {
                _statusBanner.value = s(R.string.vm_quiz_published)
            }
            // An exception with a null message falls back to the quiz-failed string.
            res.onFailure { e ->
                _statusBanner.value = e.message ?: s(R.string.vm_quiz_failed)
            }
        }
    }

    /**
     * Sends [sticker] as a STICKER message. The message text holds the sticker's
     * glyph, label and tag.
     *
     * @param chat    Target chat room.
     * @param sticker The selected [DlSticker].
     * @param topicId Optional topic ID. Pass null for plain send.
     */
    fun sendStickerMessage(
        chat: ChatRoom,
        sticker: DlSticker,
        topicId: String? = null,
    ) {
        // The check receives only the sticker label, not the combined display text built below.
        val editBlock = v6.checkOutgoingMessageAllowed(
            sendRestrictionFeatureForChat(chat), sticker.label)
        if (editBlock != null) {
            _statusBanner.value = editBlock
            return
        }
        val senderName = when (val state = myProfileState.value) {
            is UiState.Success -> state.data?.displayName
            else -> null
        } ?: s(R.string.common_member_fallback).ifBlank { "Member" }
        viewModelScope.launch {
            // For a sticker with glyph "★", label "Star" and tag "fav", the text becomes "★ Star
            // (fav)", and stickerId carries the id separately.
            val display = "${sticker.glyph} ${sticker.label} (${sticker.tag})"
            val res = chatRepository.sendMessage(
                chat = chat,
                senderName = senderName,
                type = "STICKER",
                text = display,
                stickerId = sticker.id,
                topicId = topicId
            )
            res.onFailure { e ->
                _statusBanner.value = e.message ?: s(R.string.vm_sticker_failed)
            }
        }
    }

    // ─── IMAGE MESSAGE ───────────────────────────────────────────────────────
    fun sendImageMessage(
        context: Context,
        chat: ChatRoom,
        uri: Uri,
        caption: String
    ) {
        // Images are always checked against SEND_MEDIA and the caption, not the per-chat feature
        // used by text-like sends.
        val imgBlock = v6.checkOutgoingMessageAllowed(
            DlFeatureRestriction.SEND_MEDIA, caption)
        if (imgBlock != null) { _statusBanner.value = imgBlock; return }
        val senderName = when (val state = myProfileState.value) {
            is UiState.Success -> state.data?.displayName
            else -> null
        } ?: s(R.string.common_member_fallback).ifBlank { "Member" }
        viewModelScope.launch {
            // The view model itself is passed along, so the image send runs inside this view
            // model's scope.
            sendImageMessageCoroutine(context, uri, this@DlChatViewModel, chat, senderName, caption)
        }
    }

    // ─── FILE / VIDEO MESSAGE ────────────────────────────────────────────────────
    /**
     * Sends a file or video as a local-only message: only its metadata (name,
     * MIME type, size) is sent, marked "LOCAL_ONLY_NO_CLOUD_STORAGE".
     *
     * "VIDEO" and "IMAGE" are checked against the media restriction, every
     * other type against the file restriction.
     */
    fun sendFileAttachment(
        context: Context,
        chat: ChatRoom,
        uri: Uri,
        msgType: String
    ) {
        // The match is exact and case-sensitive: "VIDEO" maps to SEND_MEDIA, while "video" or
        // "AUDIO" maps to SEND_FILES.
        val fileRestriction = if (msgType == "VIDEO" || msgType == "IMAGE")
            DlFeatureRestriction.SEND_MEDIA else DlFeatureRestriction.SEND_FILES
        // The type string itself, such as "VIDEO", is what the check receives as message text.
        val fileBlock = v6.checkOutgoingMessageAllowed(fileRestriction, msgType)
        if (fileBlock != null) { _statusBanner.value = fileBlock; return }
        val senderName = when (val state = myProfileState.value) {
            is UiState.Success -> state.data?.displayName
            else -> null
        } ?: s(R.string.common_member_fallback).ifBlank { "Member" }
        viewModelScope.launch {
            // Reading the picked file's metadata runs on Dispatchers.IO, keeping that work off the
            // main thread.
            val fileMeta = withContext(Dispatchers.IO) {
                readPickedFileMetadata(context, uri)
            }
            // Formatted once and reused in both the message text and the success banner, so the
            // two always show the same size.
            val sizeLabel = LocalStorageManager.formatByteCount(fileMeta.sizeBytes)
            val textMeta = s(R.string.conv_file_local_only_note, fileMeta.displayName,
                sizeLabel
            )

            val res = chatRepository.sendMessage(
                chat = chat,
                senderName = senderName,
                type = msgType,
                text = textMeta,
                fallbackLocalUri = "LOCAL_ONLY_NO_CLOUD_STORAGE",
                fileName = fileMeta.displayName,
                fileMime = fileMeta.mimeType,
                fileSizeBytes = fileMeta.sizeBytes
            )
            // On success the banner names the file and its formatted size.
            res.onSuccess {
                _statusBanner.value = s(R.string.vm_file_large_disclosure, fileMeta.displayName,
                    sizeLabel
                )
            }
            res.onFailure { e ->
                _statusBanner.value = e.message ?: s(R.string.vm_file_upload_failed)
            }
        }
    }

    // ─── VOICE NOTE ──────────────────────────────────────────────────────────
    /**
     * Sends a recorded voice clip, if voice messages are allowed.
     */
    fun sendVoiceNote(chat: ChatRoom, clip: RecordedVoiceClip) {
        // Voice sends are checked with the fixed text "voice", because a clip carries no text of
        // its own.
        val voiceBlock = v6.checkOutgoingMessageAllowed(
            DlFeatureRestriction.SEND_VOICE, "voice")
        if (voiceBlock != null) { _statusBanner.value = voiceBlock; return }
        val senderName = when (val state = myProfileState.value) {
            is UiState.Success -> state.data?.displayName
            else -> null
        } ?: s(R.string.common_member_fallback).ifBlank { "Member" }
        viewModelScope.launch {
            // The clip, this view model and the resolved name are handed on, and the send
            // continues inside the launched coroutine.
            sendVoiceNoteCoroutine(clip, this@DlChatViewModel, chat, senderName)
        }
    }

    /**
     * Send a poll message.
     */
    fun sendPollMessage(
        chat: ChatRoom,
        question: String,
        options: List<String>
    ) {
        // Polls use the same per-chat feature as quizzes and check only the question. Unlike a
        // quiz, they send no correct index or explanation.
        val pollBlock = v6.checkOutgoingMessageAllowed(
            sendRestrictionFeatureForChat(chat), question)
        if (pollBlock != null) { _statusBanner.value = pollBlock; return }
        val senderName = when (val state = myProfileState.value) {
            is UiState.Success -> state.data?.displayName
            else -> null
        } ?: s(R.string.common_member_fallback).ifBlank { "Member" }
        viewModelScope.launch {
            val res = chatRepository.sendMessage(
                chat = chat,
                senderName = senderName,
                type = "POLL",
                text = question,
                pollQuestion = question,
                pollOptions = options
            )
            // An exception with a null message falls back to the poll-failed string.
            res.onFailure { e ->
                _statusBanner.value = e.message ?: s(R.string.vm_poll_failed)
            }
        }
    }

}
