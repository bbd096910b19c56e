/*
 * Exposes the current user's profile and the discoverable users as lifecycle-scoped state streams,
 * and runs chat actions: joining a public channel, requesting and reviewing group membership, and
 * sending text messages. Each restricted action first asks v6 for a restriction, and a non-null
 * answer goes straight into the status banner, stopping the action before any coroutine starts.
 * Otherwise the repository call runs in viewModelScope and its Result sets the banner. Sending in
 * an end-to-end encrypted direct chat reads the latest discoverable-users value to find the peer's
 * public key, so it depends on that stream having loaded.
 */
package com.example.ui.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.R
import com.example.core.CryptoIdentityHelper
import com.example.data.model.ChatRoom
import com.example.data.model.ChatType
import com.example.data.model.DlFeatureRestriction
import com.example.data.model.UiState
import com.example.data.model.UserProfile
import com.example.data.repository.ChatRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * With appContext left null, tryEncryptForChat always reports failure, so text messages in
 * encrypted direct chats cannot be sent.
 */
class DlChatViewModel(
    private val currentUserId: String,
    private val chatRepository: ChatRepository,
    private val appContext: Context? = null,
) : ViewModel() {

    /**
     * The upstream stays collected for 5000 ms after the last subscriber leaves, and readers see
     * Loading until the first emission; an upstream error becomes a single Error value with the
     * throwable's message or MISSING_PROFILE.
     */
    val myProfileState: StateFlow<UiState<UserProfile?>> =
        chatRepository.getMyProfileStream(currentUserId)
            .map<UserProfile?, UiState<UserProfile?>> { UiState.Success(it) }
            .catch { emit(UiState.Error(it.message ?: MISSING_PROFILE)) }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), UiState.Loading)

    val discoverableUsersState: StateFlow<UiState<List<UserProfile>>> =
        chatRepository.getDiscoverableUsersStream()
            .map<List<UserProfile>, UiState<List<UserProfile>>> { UiState.Success(it) }
            .catch { emit(UiState.Error(it.message ?: MISSING_PROFILE)) }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), UiState.Loading)

    /**
     * Written only by joinChannel, after the repository reports success.
     */
    private val _selectedChatId = MutableStateFlow<String?>(null)

    /**
     * Holds one message at a time; every action overwrites whatever was shown before.
     */
    private val _statusBanner = MutableStateFlow<String?>(null)

    private val v6: DlChatV6Coordinator = DlChatV6Coordinator(
        currentUserId = currentUserId,
        chatRepository = chatRepository,
        appContext = appContext,
    )

    fun joinChannel(chat: ChatRoom) {
        // The check runs synchronously, so a blocked join never reaches the repository.
        val restriction = v6.checkFeatureAllowed(DlFeatureRestriction.JOIN_GROUPS)
        if (restriction != null) {
            _statusBanner.value = restriction
            return
        }
        viewModelScope.launch {
            chatRepository.joinPublicChannel(chat)
                .onSuccess {
                    _selectedChatId.value = chat.id
                    _statusBanner.value = s(R.string.vm_joined_channel, chat.title)
                }
                .onFailure { _statusBanner.value = it.message ?: s(R.string.vm_join_failed) }
        }
    }

    fun requestJoinGroup(chatId: String) {
        // Uses the same JOIN_GROUPS feature as joinChannel, so one restriction blocks both ways of
        // joining.
        val restriction = v6.checkFeatureAllowed(DlFeatureRestriction.JOIN_GROUPS)
        if (restriction != null) {
            _statusBanner.value = restriction
            return
        }
        viewModelScope.launch {
            chatRepository.requestJoinGroup(chatId)
                .onSuccess { _statusBanner.value = s(R.string.vm_join_request_sent) }
                .onFailure { _statusBanner.value = it.message ?: s(R.string.vm_join_failed) }
        }
    }

    /**
     * No restriction check is made here; the banner wording depends on whether the request was
     * approved or declined.
     */
    fun approveJoinRequest(chatId: String, applicant: UserProfile, approve: Boolean) {
        viewModelScope.launch {
            chatRepository.approveJoinRequest(chatId, applicant, approve)
                .onSuccess {
                    _statusBanner.value = if (approve) {
                        s(R.string.vm_request_approved, applicant.displayName)
                    } else {
                        s(R.string.vm_request_declined)
                    }
                }
                .onFailure { _statusBanner.value = it.message ?: s(R.string.vm_request_review_failed) }
        }
    }

    private fun tryEncryptForChat(chat: ChatRoom, plaintext: String): Triple<Boolean, String?, String?> {
        val type = ChatType.fromRaw(chat.type)
        // Any non-direct chat, a chat without E2EE, or a missing context yields the not-encrypted
        // result, which sendTextMessage treats as a send failure.
        if (type != ChatType.DIRECT || !chat.e2eeEnabled || appContext == null) {
            return Triple(false, null, null)
        }
        // Takes the first member other than the current user; a room listing only the current user
        // gives up.
        val peerUid = chat.memberUids.firstOrNull { it != currentUserId }
            ?: return Triple(false, null, null)
        // If the list is still Loading, is in Error, or lacks the peer, the peer key passed on is
        // null.
        val peerProfile = (discoverableUsersState.value as? UiState.Success)?.data?.find { it.userId == peerUid }
        val peerPub = peerProfile?.publicKeyBase64
        val encryptResult = CryptoIdentityHelper.encryptForDirectPeer(
            appContext = appContext,
            myUid = currentUserId,
            chatRoomId = chat.id,
            peerPublicKeyBase64 = peerPub,
            plaintext = plaintext,
        )
        // The Triple holds the success flag, the ciphertext and the IV, all Base64; a null helper
        // result becomes (false, null, null).
        return if (encryptResult != null) {
            Triple(true, encryptResult.ciphertextBase64, encryptResult.ivBase64)
        } else {
            Triple(false, null, null)
        }
    }

    /**
     * Any type other than CHANNEL or GROUP, including unrecognised raw values, is checked as a
     * direct message.
     */
    private fun sendRestrictionFeatureForChat(chat: ChatRoom): DlFeatureRestriction =
        when (ChatType.fromRaw(chat.type)) {
            ChatType.CHANNEL -> DlFeatureRestriction.POST_CHANNELS
            ChatType.GROUP -> DlFeatureRestriction.SEND_GROUP
            else -> DlFeatureRestriction.SEND_DM
        }

    fun sendTextMessage(
        chat: ChatRoom,
        type: String = "TEXT",
        text: String,
        replyToId: String? = null,
        replyToPreview: String? = null,
        forwardedFrom: String? = null,
        scheduledForEpochMs: Long? = null,
        topicId: String? = null,
    ) {
        // The trimmed text is used both for the restriction check and as the sent body.
        val payload = text.trim()
        val restriction = v6.checkOutgoingMessageAllowed(sendRestrictionFeatureForChat(chat), payload)
        if (restriction != null) {
            _statusBanner.value = restriction
            return
        }
        val profile = (myProfileState.value as? UiState.Success)?.data
        // Falls back to a string resource, then to "Member" if that resource is blank or the
        // profile has not loaded.
        val senderName = profile?.displayName ?: s(R.string.common_member_fallback).ifBlank { "Member" }
        var encrypted = false
        var ciphertextB64: String? = null
        var ivB64: String? = null
        var wirePayload = payload
        
        // A failed encryption aborts the send instead of sending plaintext in a chat marked for
        // E2EE; other message types skip encryption.
        if (type == "TEXT" && ChatType.fromRaw(chat.type) == ChatType.DIRECT && chat.e2eeEnabled) {
            val result = tryEncryptForChat(chat, payload)
            if (!result.first) {
                _statusBanner.value = s(R.string.vm_send_failed)
                return
            }
            encrypted = result.first
            ciphertextB64 = result.second
            ivB64 = result.third
        }

        // Encrypted messages carry only a placeholder as visible text
        if (encrypted) {
            wirePayload = s(R.string.vm_encrypted_wire_placeholder).ifBlank { "[Encrypted message]" }
        }

        viewModelScope.launch {
            // Only encrypted messages carry a key version; it is 1 when the profile is missing or
            // has none, so an unloaded profile still sends version 1.
            val senderKeyVersion = if (encrypted) profile?.keyVersion ?: 1 else null
            
            val res = chatRepository.sendMessage(
                chat = chat,
                senderName = senderName,
                messageType = type,
                text = wirePayload,
                isEncrypted = encrypted,
                ciphertextBase64 = ciphertextB64,
                ivBase64 = ivB64,
                senderKeyVersion = senderKeyVersion,
                replyToMessageId = replyToId,
                replyToTextPreview = replyToPreview,
                forwardedFromName = forwardedFrom,
                scheduledAt = scheduledForEpochMs,
                folderId = topicId,
            )
            
            // A failure replaces the banner with the error message or a generic send-failed
            // string, and nothing is retried.
            res.onSuccess {
                v3.saveDraft(chat.id, "")
                v3.recordOfflineSyncOrFlush("MESSAGE", chat.id, "UPSERT", "Sent $type message")
            }.onFailure { e ->
                _statusBanner.value = e.message ?: s(R.string.vm_send_failed)
            }
        }
    }
}
