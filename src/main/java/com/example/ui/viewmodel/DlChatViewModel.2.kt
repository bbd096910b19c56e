/*
 * Holds the chat screen state for one user. Repository streams become StateFlows that start as
 * Idle and stay active while collected and for five seconds after the last collector leaves. The
 * selected chat id and the page size feed the derived active chat and its message stream, so
 * selectChat and loadOlderMessages decide which messages are loaded. Actions launch repository
 * calls in viewModelScope and report their outcome through a single status banner, which the
 * coordinators also write to through the callbacks passed to them.
 */
package com.example.ui.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.R
import com.example.core.LocalStorageManager
import com.example.core.StorageBreakdown
import com.example.data.model.AiAssistantMessage
import com.example.data.model.CallSession
import com.example.data.model.ChatMessage
import com.example.data.model.ChatRoom
import com.example.data.model.DlFeatureRestriction
import com.example.data.model.ModerationReport
import com.example.data.model.StoryItem
import com.example.data.model.UiState
import com.example.data.model.UserProfile
import com.example.data.repository.ChatRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * When appContext is null, the storage methods return at once and do nothing.
 */
class DlChatViewModel(
    private val chatRepository: ChatRepository,
    val currentUserId: String,
    private val appContext: Context?,
) : ViewModel() {

    /**
     * This must stay above the coordinator properties that receive it, because Kotlin runs
     * property initializers in declaration order.
     */
    val myProfileState: StateFlow<UiState<UserProfile>> = chatRepository.currentUserProfileFlow(currentUserId)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), UiState.Idle)

    val myChatsState: StateFlow<UiState<List<ChatRoom>>> = chatRepository.userChatsFlow(currentUserId)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), UiState.Idle)

    val publicChannelsState: StateFlow<UiState<List<ChatRoom>>> = chatRepository.publicChannelsFlow()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), UiState.Idle)

    val storiesState: StateFlow<UiState<List<StoryItem>>> = chatRepository.storiesFlow()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), UiState.Idle)

    val callsState: StateFlow<UiState<List<CallSession>>> = chatRepository.callHistoryFlow()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), UiState.Idle)

    /**
     * Holds only the latest message, and null means no banner. Every writer, coordinators
     * included, replaces whatever was shown before.
     */
    private val _statusBanner = MutableStateFlow<String?>(null)
    val statusBanner: StateFlow<String?> = _statusBanner.asStateFlow()

    fun postStatusBanner(message: String) {
        _statusBanner.value = message
    }

    // Coordinator status messages are shown in the banner.
    val v6 = DlChatV6Coordinator(
        chatRepository = chatRepository,
        myProfileFlow = myProfileState,
        myUserId = currentUserId,
        statusBanner = { msg -> _statusBanner.value = msg },
    )

    val ecosystem = DlChatEcosystemCoordinator(
        chatRepository = chatRepository,
        myProfileFlow = myProfileState,
        myUserId = currentUserId,
        statusBanner = { msg -> _statusBanner.value = msg },
    )

    // Moderation reports stream
    val reportsState: StateFlow<UiState<List<ModerationReport>>> = chatRepository.moderationReportsFlow()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), UiState.Idle)

    /**
     * Starts as an empty string. activeChat treats that like null and resolves it to the first
     * chat, while activeMessagesState treats it as no selection and emits Idle.
     */
    private val _selectedChatId = MutableStateFlow<String?>("")
    val selectedChatId: StateFlow<String?> = _selectedChatId.asStateFlow()

    /**
     * Passed as the limit to messagesFlow, so it is the number of messages requested for the
     * selected chat.
     */
    private val _messagePageSize = MutableStateFlow(100L)
    val messagePageSize: StateFlow<Long> = _messagePageSize.asStateFlow()

    /**
     * Resets the window to 100 and clears the per-chat smart replies, summary and explanation, so
     * results from the previous chat do not carry over.
     */
    fun selectChat(chatId: String?) {
        _selectedChatId.value = chatId
        _messagePageSize.value = 100L
        _smartReplies.value = emptyList()
        _summaryResult.value = null
        _aiExplainResult.value = null
    }

    // Grows the loaded message window by 100, capped at 500.
    fun loadOlderMessages() {
        // For example, 400 becomes 500, and 500 stays at 500.
        _messagePageSize.value = (_messagePageSize.value + 100).coerceAtMost(500)
    }

    /**
     * Recomputed whenever either input changes. A blank id picks the first chat, or null for an
     * empty list. An id not in the list gives null, and so does any state other than Success.
     */
    val activeChat: StateFlow<ChatRoom?> = combine(selectedChatId, myChatsState) { chatId, chatsState ->
        if (chatsState is UiState.Success && chatId.isNullOrBlank()) {
            chatsState.data.firstOrNull()
        } else if (chatsState is UiState.Success) {
            chatsState.data.find { it.id == chatId }
        } else null
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    /**
     * flatMapLatest cancels the previous messagesFlow collection when the id or the limit changes.
     * Loading older messages therefore resubscribes with the larger limit, for example going from
     * 100 to 200.
     */
    val activeMessagesState: StateFlow<UiState<List<ChatMessage>>> = combine(selectedChatId, messagePageSize) { chatId, limit ->
        chatId to limit
    }.flatMapLatest { (chatId, limit) ->
        if (chatId.isNullOrBlank()) flowOf(UiState.Idle)
        else chatRepository.messagesFlow(chatId, limit)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), UiState.Idle)

    fun updateTyping(chat: ChatRoom, typing: Boolean) {
        viewModelScope.launch {
            chatRepository.setTypingStatus(chat, typing)
        }
    }

    /**
     * Skips the call only when the profile has loaded, read receipts are off and the chat has
     * nothing unread for this user. While the profile has not loaded yet, the chat is always
     * marked read.
     */
    fun markActiveChatRead(chat: ChatRoom, messages: List<ChatMessage>) {
        val profile = (myProfileState.value as? UiState.Success)?.data
        if (profile != null && !profile.readReceipts && !chat.hasUnreadFor(currentUserId)) return
        viewModelScope.launch {
            chatRepository.markConversationRead(chat, messages)
        }
    }

    /**
     * Both start from a neutral value, an empty list and false, until the repository emits.
     */
    val aiMessages: StateFlow<List<AiAssistantMessage>> = chatRepository.aiMessagesFlow().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    val aiBusy: StateFlow<Boolean> = chatRepository.aiBusy().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

    private val _smartReplies = MutableStateFlow<List<String>>(emptyList())
    val smartReplies: StateFlow<List<String>> = _smartReplies.asStateFlow()



    private val _translationResult = MutableStateFlow<Pair<String, String>?>(null)
    val translationResult: StateFlow<Pair<String, String>?> = _translationResult.asStateFlow()

    private val _summaryResult = MutableStateFlow<String?>(null)
    val summaryResult: StateFlow<String?> = _summaryResult.asStateFlow()

    private val _aiExplainResult = MutableStateFlow<String?>(null)
    val aiExplainResult: StateFlow<String?> = _aiExplainResult.asStateFlow()

    private val _aiSearchResult = MutableStateFlow<String?>(null)
    val aiSearchResult: StateFlow<String?> = _aiSearchResult.asStateFlow()

    fun clearBanner() { _statusBanner.value = null }
    fun clearSummary() { _summaryResult.value = null }
    fun clearTranslation() { _translationResult.value = null }
    fun clearAiExplain() { _aiExplainResult.value = null }
    fun clearAiSearch() { _aiSearchResult.value = null }

    /**
     * All counts stay zero until refreshStorageStats replaces the whole breakdown.
     */
    private val _storageBreakdown = MutableStateFlow(
        StorageBreakdown(0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L)
    )
    val storageBreakdown: StateFlow<StorageBreakdown> = _storageBreakdown.asStateFlow()

    /**
     * Unlike the other coordinators, this one also gets a callback for resolving string resources
     * with format arguments.
     */
    val v3 = DlChatV3Coordinator(
        chatRepository = chatRepository,
        myProfileFlow = myProfileState,
        myUserId = currentUserId,
        statusBanner = { msg -> _statusBanner.value = msg },
        strings = { resId, args -> s(resId, *args) },
    )

    /**
     * Inspection runs on the IO dispatcher so it does not block the main thread.
     */
    fun refreshStorageStats() {
        val c = appContext ?: return
        viewModelScope.launch(Dispatchers.IO) {
            _storageBreakdown.value = LocalStorageManager.inspectStorage(c)
        }
    }

    /**
     * Runs the cache task on the IO dispatcher and passes this view model along with the context.
     */
    fun clearLocalCache() {
        val c = appContext ?: return
        viewModelScope.launch(Dispatchers.IO) {
            clearDlCachesTask(c, this@DlChatViewModel)
        }
    }

    /**
     * If the profile is not loaded, a minimal profile is built from the user id, and the display
     * name falls back to "Me" when the resource string is blank.
     */
    fun openDirectChat(peer: UserProfile) {
        val myProfile = (myProfileState.value as? UiState.Success)?.data ?: UserProfile(
            uid = currentUserId,
            displayName = s(R.string.common_me_fallback).ifBlank { "Me" }
        )
        viewModelScope.launch {
            val result = chatRepository.createOrOpenDirectChat(myProfile, peer)
            if (result.isSuccess) {
                // Setting the returned id makes activeChat and activeMessagesState switch to this
                // chat. This bypasses selectChat, so the page size and AI results are not reset.
                _selectedChatId.value = result.getOrThrow()
            }
            if (result.isFailure) {
                // Prefers the exception's own message and falls back to the generic error string
                // when it has none.
                _statusBanner.value = result.exceptionOrNull()?.message ?: s(R.string.vm_open_chat_error)
            }
        }
    }

    fun createGroupOrChannel(
        type: String,
        title: String,
        description: String,
        members: List<UserProfile>,
        publicVisible: Boolean,
        handle: String?,
        adminOnlyPost: Boolean
    ) {
        // Only the exact string "CHANNEL" checks the channel permission. Any other type, "GROUP"
        // for example, is checked as group creation.
        val feature = when (type) {
            "CHANNEL" -> DlFeatureRestriction.CREATE_CHANNELS
            else -> DlFeatureRestriction.CREATE_GROUPS
        }
        // A non-null result is the reason text. It is shown in the banner and ends the method
        // before any repository call.
        val blocked = v6.checkFeatureAllowed(feature)
        if (blocked != null) {
            _statusBanner.value = blocked
            return
        }
        // This uses the same fallback profile as openDirectChat, built only after the permission
        // check has passed.
        val myProfile = (myProfileState.value as? UiState.Success)?.data ?: UserProfile(
            uid = currentUserId,
            displayName = s(R.string.common_me_fallback).ifBlank { "Me" }
        )
        viewModelScope.launch {
            val result = chatRepository.createGroupOrChannel(
                myProfile = myProfile,
                type = type,
                title = title,
                description = description,
                memberProfiles = members,
                isPublic = publicVisible,
                handle = handle,
                adminOnlyPosting = adminOnlyPost
            )
            if (result.isSuccess) {
                // Selecting the new chat opens it right away. The banner text depends on the type,
                // matching the permission check above.
                _selectedChatId.value = result.getOrThrow()
                _statusBanner.value = if (type == "CHANNEL") {
                    s(R.string.vm_channel_created)
                } else {
                    s(R.string.vm_group_created)
                }
            }
            if (result.isFailure) {
                _statusBanner.value = result.exceptionOrNull()?.message ?: s(R.string.vm_create_failed)
            }
        }
    }

}
