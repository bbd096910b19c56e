/*
 * Turns repository flows into lifecycle-scoped StateFlows of UiState, so each screen sees Loading,
 * then a Success for every emission, or a localized Error. The selected chat id and a message page
 * size feed a derived active chat and its message stream, which switches queries whenever either
 * input changes. Language, AI results, storage figures and a shared status banner are held in
 * private MutableStateFlows and exposed read-only. Coordinator objects receive the scope, user id
 * and repositories and report failures into the banner. Kotlin runs property initializers and init
 * blocks in textual order, so each declaration here may only use what sits above it.
 */
package com.example.ui.viewmodel

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.R
import com.example.core.CountryDialCode
import com.example.core.CryptoIdentityHelper
import com.example.core.LocaleHelper
import com.example.core.LocalStorageManager
import com.example.core.RecordedVoiceClip
import com.example.core.StorageBreakdown
import com.example.data.model.AiAssistantMessage
import com.example.data.model.BackupRecord
import com.example.data.model.CallSession
import com.example.data.model.ChatFolder
import com.example.data.model.ChatMessage
import com.example.data.model.ChatRoom
import com.example.data.model.ChatType
import com.example.data.model.ContactEntry
import com.example.data.model.ContactRequest
import com.example.data.model.DeviceSession
import com.example.data.model.DlFeatureRestriction
import com.example.data.model.DlSticker
import com.example.data.model.ModerationReport
import com.example.data.model.OtpChannel
import com.example.data.model.SavedMessage
import com.example.data.model.StoryItem
import com.example.data.model.UiState
import com.example.data.model.UserProfile
import com.example.data.model.UserSetting
import com.example.data.repository.AppearancePrefs
import com.example.data.repository.AuthRepository
import com.example.data.repository.BusinessEcosystemRepository
import com.example.data.repository.ChatRepository
import com.example.data.repository.DeveloperEcosystemRepository
import com.example.data.repository.DlAiRepository
import com.example.data.repository.GroupForumRepository
import com.example.data.repository.LinkedDevicesRepository
import com.example.data.repository.PreferencesRepository
import com.example.data.repository.SupportRepository
import com.example.data.repository.TrustSafetyRepository
import com.example.data.repository.UserWorkspaceRepository
import com.google.firebase.auth.PhoneAuthCredential
import java.util.concurrent.CancellationException
import kotlin.Pair
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// Primary ViewModel for DL Chat operations
@OptIn(ExperimentalCoroutinesApi::class)
class DlChatViewModel(
    private val authRepository: AuthRepository,
    internal val chatRepository: ChatRepository,
    internal val workspaceRepository: UserWorkspaceRepository,
    internal val preferencesRepository: PreferencesRepository,
    private val aiRepository: DlAiRepository,
    val currentUserId: String,
    val currentUserEmail: String? = null,
    val isEmailVerified: Boolean = false,
    internal val appContext: Context? = null,
    private val linkedDevicesRepository: LinkedDevicesRepository? = null,
    private val groupForumRepository: GroupForumRepository? = null,
    private val trustSafetyRepository: TrustSafetyRepository? = null,
    private val supportRepository: SupportRepository? = null,
    private val businessEcosystemRepository: BusinessEcosystemRepository? = null,
    private val developerEcosystemRepository: DeveloperEcosystemRepository? = null
) : ViewModel() {

    /**
     * Starts as "en" and is overwritten both by setAppLanguage and by every appearance preference
     * emission collected in init. s() reads it at call time, so strings built earlier keep their
     * old language.
     */
    internal val _currentLanguage = MutableStateFlow("en")

    fun setAppLanguage(code: String) {
        // Normalizing first means the in-memory value and the persisted value are the same code.
        val normalized = LocaleHelper.normalizeCode(code)
        // Set before launching the save, so lookups made right after this call already use the new
        // language while the save is still running. The save is cancelled if viewModelScope ends
        // first.
        _currentLanguage.value = normalized
        // Persist the chosen language
        viewModelScope.launch {
            preferencesRepository.saveLocalUiPreferences(appLanguage = normalized)
        }
    }

    /**
     * Every localized message in this class goes through here, including error texts and the AI
     * welcome, so all of them follow the current language.
     */
    internal fun s(resId: Int, vararg args: Any): String {
        return LocaleHelper.getString(appContext, _currentLanguage.value, resId, *args)
    }

    // Wraps a source flow into UI states, turning failures into a localized error
    private fun <T> toUiStateFlow(
        source: Flow<T>,
        tagName: String,
        fallbackResId: Int
    ): StateFlow<UiState<T>> = UiStateMapFlow(source)
        .catch { error ->
            // Only upstream failures reach this catch. After it emits Error the flow completes, so
            // the state stays Error while subscribers remain and the source is not retried.
            emitStreamError(tagName, this@DlChatViewModel, fallbackResId, error)
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MILLIS), UiState.Loading)

    // ==========================================================
    // 1. CORE STREAMS (AUTHENTICATED CHATS & PROFILES)
    // ==========================================================

    // Check if the current user account is authorized as the DL Chat administrator
    val isAdminUser: Boolean = currentUserEmail == "staff.admin@mail.example" && isEmailVerified

    // Current user's public profile card
    val myProfileState: StateFlow<UiState<UserProfile?>> = toUiStateFlow(
        source = workspaceRepository.observeMyProfile(currentUserId),
        tagName = "Profile",
        fallbackResId = com.example.R.string.vm_error_load_profile
    )

    // Contactable users/accounts available in DL Chat
    val discoverableUsersState: StateFlow<UiState<List<UserProfile>>> = toUiStateFlow(
        source = workspaceRepository.observeDiscoverableUsers(),
        tagName = "Users",
        fallbackResId = com.example.R.string.vm_error_load_users
    )

    /**
     * This stream and the workspace streams below it use the same wrapper. Each starts as Loading,
     * runs only while observed plus the stop timeout, and has its own error string.
     */
    val settingsState: StateFlow<UiState<UserSetting?>> = toUiStateFlow(
        source = DlChatViewModelMapUserSetting(workspaceRepository.observeSettings(currentUserId), this),
        tagName = "Settings",
        fallbackResId = com.example.R.string.vm_error_load_settings
    )

    val devicesState: StateFlow<UiState<List<DeviceSession>>> = toUiStateFlow(
        source = workspaceRepository.observeDevices(currentUserId),
        tagName = "Devices",
        fallbackResId = com.example.R.string.vm_error_load_devices
    )

    val contactsState: StateFlow<UiState<List<ContactEntry>>> = toUiStateFlow(
        source = workspaceRepository.observeContacts(currentUserId),
        tagName = "Contacts",
        fallbackResId = com.example.R.string.vm_error_load_contacts
    )

    val contactRequestsState: StateFlow<UiState<List<ContactRequest>>> = toUiStateFlow(
        source = workspaceRepository.observeContactRequests(currentUserId),
        tagName = "ContactRequests",
        fallbackResId = com.example.R.string.vm_error_load_requests
    )

    val foldersState: StateFlow<UiState<List<ChatFolder>>> = toUiStateFlow(
        source = workspaceRepository.observeFolders(currentUserId),
        tagName = "Folders",
        fallbackResId = com.example.R.string.vm_error_load_folders
    )

    val savedMessagesState: StateFlow<UiState<List<SavedMessage>>> = toUiStateFlow(
        source = workspaceRepository.observeSavedMessages(currentUserId),
        tagName = "SavedMessages",
        fallbackResId = com.example.R.string.vm_error_load_notes
    )

    val backupsState: StateFlow<UiState<List<BackupRecord>>> = toUiStateFlow(
        source = workspaceRepository.observeBackups(currentUserId),
        tagName = "Backups",
        fallbackResId = com.example.R.string.vm_error_load_backups
    )

    // User's personal active chat list
    val myChatsState: StateFlow<UiState<List<ChatRoom>>> = toUiStateFlow(
        source = chatRepository.observeMyChats(currentUserId),
        tagName = "MyChats",
        fallbackResId = com.example.R.string.vm_error_load_chats
    )

    // Public global directory of connected channels
    val publicChannelsState: StateFlow<UiState<List<ChatRoom>>> = toUiStateFlow(
        source = chatRepository.observePublicChannels(),
        tagName = "PublicChannels",
        fallbackResId = com.example.R.string.vm_error_load_channels
    )

    // Active ephemeral stories of the platform
    val storiesState: StateFlow<UiState<List<StoryItem>>> = toUiStateFlow(
        source = DlChatViewModelMapStories(chatRepository.observeStories(), this),
        tagName = "Stories",
        fallbackResId = com.example.R.string.vm_error_load_stories
    )

    // Audio/Video call logs
    val callsState: StateFlow<UiState<List<CallSession>>> = toUiStateFlow(
        source = chatRepository.observeCalls(currentUserId),
        tagName = "Calls",
        fallbackResId = com.example.R.string.vm_error_load_calls
    )

    /**
     * One banner is shared by every reportError callback below. The last writer wins, and null
     * means no banner.
     */
    internal val _statusBanner = MutableStateFlow<String?>(null)
    val statusBanner: StateFlow<String?> = _statusBanner.asStateFlow()

    fun postStatusBanner(message: String) {
        _statusBanner.value = message
    }

    /**
     * isAdminUser is passed here, so it must stay declared above this line, because initializers
     * run in order. Failures reported through the callback land in the shared banner.
     */
    val v6 = DlChatV6Coordinator(
        scope = viewModelScope,
        currentUserId = currentUserId,
        isLegacyAdminUser = isAdminUser,
        trustSafetyRepository = trustSafetyRepository,
        supportRepository = supportRepository,
        reportError = { message -> _statusBanner.value = message }
    )

    /**
     * The value is true if either the fixed flag or the role grants admin. For example,
     * isAdminUser false with a moderator role gives true. Until a role arrives, the initial value
     * is isAdminUser.
     */
    private val isStaffAdminFlow: StateFlow<Boolean> = flow<Boolean> {
        v6.staffRoleState.collect(DlChatViewModelMapStaffRoleCollector(this, this@DlChatViewModel))
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MILLIS), isAdminUser)

    /**
     * Built after isStaffAdminFlow because it takes that flow as a constructor argument.
     */
    val ecosystem = DlChatEcosystemCoordinator(
        scope = viewModelScope,
        currentUserId = currentUserId,
        isStaffAdminFlow = isStaffAdminFlow,
        businessRepository = businessEcosystemRepository,
        developerRepository = developerEcosystemRepository,
        reportError = { message -> _statusBanner.value = message }
    )

    // Moderation reports: staff admins see every report, everyone else only their own
    val reportsState: StateFlow<UiState<List<ModerationReport>>> = toUiStateFlow(
        source = observeReportsFor(v6.staffRoleState),
        tagName = "Reports",
        fallbackResId = com.example.R.string.vm_error_load_reports
    )

    // ==========================================================
    // 2. ACTIVE SELECTED CHAT TRACKING
    // ==========================================================

    private val _selectedChatId = MutableStateFlow<String?>(null)
    /**
     * Exposed read-only and also handed to the coordinator built below, so both see the same
     * selection.
     */
    val selectedChatId: StateFlow<String?> = _selectedChatId.asStateFlow()

    // Used to increase the size of the queried ChatMessages stream dynamically
    private val _messagePageSize = MutableStateFlow(100L)
    /**
     * Starts at 100. It is a Long because it is passed straight to observeMessages as the query
     * size.
     */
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

    // Derived active conversation for the chat room feed: my chats first, then public channels
    val activeChat: StateFlow<ChatRoom?> = combine(
        _selectedChatId,
        myChatsState,
        publicChannelsState
    ) { chatId, my, pub ->
        ActiveChatSelector()(chatId, my, pub)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MILLIS), null)

    /**
     * Messages of the active chat, reloaded when the chat or the page size changes. transformLatest
     * cancels the previous message query whenever a new pair arrives; encrypted direct messages
     * are decrypted and expired or not-yet-due ones hidden on the way (ActiveMessagesMapper).
     */
    val activeMessagesState: StateFlow<UiState<List<ChatMessage>>> = combine(
        activeChat,
        _messagePageSize,
        ActiveMessagesPairer()::invoke
    ).transformLatest(ActiveMessagesStream(this))
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MILLIS), UiState.Loading)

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

    // ==========================================================
    // 3. AI ASSISTANT STATE
    // ==========================================================
    
    internal val _aiMessages = MutableStateFlow<List<AiAssistantMessage>>(
        run {
            // The English text is used only when the localized lookup yields a blank string.
            val welcomeText = (s(com.example.R.string.vm_ai_welcome) as CharSequence).ifBlank {
                "Hi, I'm your DL Chat helper. Ask me to help write a message, summarize a chat, check grammar, or explain something you're reading."
            }
            // The history always starts with this single non-user entry.
            listOf(AiAssistantMessage(id = "welcome", fromUser = false, text = welcomeText.toString()))
        }
    )
    val aiMessages: StateFlow<List<AiAssistantMessage>> = _aiMessages.asStateFlow()

    /**
     * Tracks whether an AI request is in progress; it stays set until every request that set it
     * has ended.
     */
    private val _aiBusy = MutableStateFlow(false)
    val aiBusy: StateFlow<Boolean> = _aiBusy.asStateFlow()
    private var aiRequestsRunning = 0

    private fun setAiBusy(busy: Boolean) {
        aiRequestsRunning += if (busy) 1 else -1
        _aiBusy.value = aiRequestsRunning > 0
    }

    private val _smartReplies = MutableStateFlow<List<String>>(emptyList())
    val smartReplies: StateFlow<List<String>> = _smartReplies.asStateFlow()

    /**
     * Stays null until a translation pair is stored.
     */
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
    
    // Storage usage breakdown
    internal val _storageBreakdown = MutableStateFlow<StorageBreakdown>(
        StorageBreakdown()
    )
    /**
     * Holds a default-constructed StorageBreakdown until refreshStorageStats replaces it.
     */
    val storageBreakdown: StateFlow<StorageBreakdown> = _storageBreakdown.asStateFlow()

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
            LocalCacheClearer(c, this@DlChatViewModel)()
        }
    }

    /**
     * localString forwards to s(), so strings built by the coordinator follow the current
     * language. It receives selectedChatId only as a read-only StateFlow.
     */
    val v3 = DlChatV3Coordinator(
        scope = viewModelScope,
        currentUserId = currentUserId,
        appContext = appContext,
        selectedChatId = selectedChatId,
        authRepository = authRepository,
        workspaceRepository = workspaceRepository,
        chatRepository = chatRepository,
        linkedDevicesRepository = linkedDevicesRepository,
        groupForumRepository = groupForumRepository,
        reportError = { message -> _statusBanner.value = message },
        localString = { resId, args -> s(resId, *args) }
    )

    /**
     * This block sits after v3 and every state property, because the calls inside need them
     * already constructed.
     */
    init {
        // Both calls start work when the ViewModel is created, before any screen subscribes.
        refreshStorageStats()
        v3.flushOfflineSyncQueue()
        // Follow appearance preference changes
        viewModelScope.launch {
            // This collection lasts as long as viewModelScope. Each emission overwrites the
            // language, including a value just set by setAppLanguage, and re-localizes a lone
            // AI welcome message.
            preferencesRepository.appearanceFlow.collect(AppearancePrefsCollector(this@DlChatViewModel))
        }
    }

    // ==========================================================
    // 4. STARTING CONVERSATIONS AND JOINING
    // ==========================================================

    /**
     * If the profile is not loaded, a minimal profile is built from the user id, and the display
     * name falls back to "Me" when the resource string is blank.
     */
    fun openDirectChat(peer: UserProfile) {
        val myProfile = (myProfileState.value as? UiState.Success)?.data ?: UserProfile(
            userId = currentUserId,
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
            userId = currentUserId,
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

    // ==========================================================
    // 5. SENDING MESSAGES
    // ==========================================================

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
            context = appContext,
            myUid = currentUserId,
            chatId = chat.id,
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
            if (payload.isEmpty()) {
                _statusBanner.value = "Message cannot be empty."
                return
            }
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
                // An encrypted chat stores the placeholder, never the quoted plain text.
                replyToTextPreview = if (encrypted && replyToPreview != null) wirePayload else replyToPreview,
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
                messageType = "QUIZ",
                text = question,
                pollQuestion = question,
                pollOptions = options,
                quizCorrectIndex = correctIndex,
                quizExplanation = explanation,
                folderId = topicId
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
                messageType = "STICKER",
                text = display,
                stickerId = sticker.id,
                folderId = topicId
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
            // The image send (SendImageMessage.kt) runs inside this view model's scope.
            sendImageMessage(context, uri, chat, senderName, caption)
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
                messageType = msgType,
                text = textMeta,
                audioUrl = "LOCAL_ONLY_NO_CLOUD_STORAGE",
                fileDisplayName = fileMeta.displayName,
                fileMimeType = fileMeta.mimeType,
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
            // The clip and the resolved name are handed on (SendVoiceNote.kt), and the send
            // continues inside the launched coroutine.
            sendVoiceNote(clip, chat, senderName)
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
                messageType = "POLL",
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

    // ==========================================================
    // 6. MESSAGE ACTIONS
    // ==========================================================

    /*
     * Turns user actions on chat messages and rooms into `ChatRepository` calls, each launched in
     * `viewModelScope`, and reports the outcome through one nullable status banner flow. Each
     * repository call returns a result handled with `onSuccess` and `onFailure`. A failure shows the
     * error's message, or a fallback string resource when the message is null. Editing first trims the
     * text and may encrypt it. Reacting is first checked against the `v6` coordinator.
     */
    fun editMessage(chat: ChatRoom, messageId: String, newText: String) {
        // Trimming comes before encryption, so the encrypted payload and the plain wire text both
        // come from the same trimmed string.
        val trimmed = newText.trim()
        // The triple is split into the encryption flag, content and IV, and all three go to the
        // repository. When the flag is false, the wire text is just the trimmed text.
        val (isEnc, encContent, encIv) = tryEncryptForChat(chat, trimmed)
        if (!isEnc && ChatType.fromRaw(chat.type) == ChatType.DIRECT && chat.e2eeEnabled) {
            _statusBanner.value = s(R.string.vm_edit_failed)
            return
        }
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

    /**
     * Each public method launches one coroutine in viewModelScope that calls
     * chatRepository.updateChatMetadata with a single setting, then writes a success or failure
     * message to _statusBanner; calls are not serialized, so concurrent requests may finish in any
     * order.
     */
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

    /*
     * Runs chat-member, saved-note and contact-request actions in viewModelScope and reports each
     * outcome through one shared banner flow. Every repository call returns a Result: success writes a
     * resource string, and failure writes the error's message or a fallback string. Member changes all
     * go through updateChatMetadata, while notes and contact requests go through the workspace
     * repository. Because every action writes the same field, whichever coroutine finishes last
     * decides the banner text.
     */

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

    // ==========================================================
    // 7. CONTACTS, STORIES, CALLS AND FOLDERS
    // ==========================================================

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
            userId = currentUserId,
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
            // CreateStoryPost.kt encodes the picked image and reports the outcome in the banner.
            createStoryPost(this@DlChatViewModel, imageUri, displayName, text, bgHex, hiddenFrom, context)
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
     * an entry, only its favourite flag is inverted (ToggleContactFavorite.kt).
     */
    fun toggleContactFavorite(user: UserProfile, existing: ContactEntry?) {
        viewModelScope.launch {
            toggleContactFavorite(existing, user)
        }
    }

    /**
     * Mirrors toggleContactFavorite for the blocked flag: a new entry starts blocked and not
     * favourite (ToggleBlockUser.kt).
     */
    fun toggleBlockUser(user: UserProfile, existing: ContactEntry?) {
        viewModelScope.launch {
            toggleBlockUser(existing, user)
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
        // New keys are generated and stored locally, then the public key is pushed to the
        // profile (RotateIdentityKeys.kt).
        viewModelScope.launch {
            rotateIdentityKeysAndReport(context)
        }
    }

    fun exportEncryptedBackup(context: Context, uri: Uri, passphrase: String) {
        viewModelScope.launch {
            // ExportEncryptedBackup.kt builds the snapshot, encrypts it with the passphrase and
            // writes it to uri.
            exportEncryptedBackup(passphrase, this@DlChatViewModel, context, uri)
        }
    }

    /**
     * Reads the backup on the IO dispatcher, decrypts it on Default, then saves each usable note
     * from "savedNotes" under the RESTORED category. A null from reading or from decrypting
     * becomes an exception whose message ends up in the banner.
     */
    fun restoreEncryptedBackup(context: Context, uri: Uri, passphrase: String) {
        viewModelScope.launch {
            try {
                val blob = readBackupText(context, uri)
                    ?: throw IllegalStateException(s(R.string.vm_backup_read_error))
                val json = withContext(Dispatchers.Default) { restorePlainJson(blob, passphrase) }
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
                        sourceChatName = item.optString("source", s(R.string.settings_vault_badge)),
                        noteCategory = "RESTORED"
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

    // ==========================================================
    // 8. PROFILE, SETTINGS, DEVICES AND REPORTS
    // ==========================================================

    /**
     * Saves the profile through saveProfile (DlChatViewModelSaveProfile.kt), which compresses the
     * picked avatar and sends every field in one update.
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
        twoFactorEnabled: Boolean? = null,
        profilePhotoVisibility: String? = null,
        statusMessage: String? = null
    ) {
        viewModelScope.launch {
            saveProfile(
                avatarUri, username, displayName, bio, avatarColor, onlineStatus, showLastSeen,
                showOnline, readReceipts, discoverable, twoFactorEnabled, profilePhotoVisibility,
                statusMessage, context
            )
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

    // ==========================================================
    // 9. AI ASSISTANT AND AI TOOLS
    // ==========================================================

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
            AiAssistantMessage(id = aiMsgId, fromUser = false, text = "", streaming = true)
        setAiBusy(true)

        viewModelScope.launch {
            try {
                // The repository emits the growing full reply, and AiMessageUpdater writes each
                // emission into the placeholder bubble.
                aiRepository.streamAssistantReply(clean, history).collect(AiMessageUpdater(this@DlChatViewModel, aiMsgId))
                _aiMessages.value = _aiMessages.value.map { m ->
                    if (m.id == aiMsgId) m.copy(streaming = false) else m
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
                            streaming = false,
                            text = s(R.string.vm_ai_error, e.localizedMessage ?: "")
                        )
                    } else m
                }
            } finally {
                setAiBusy(false)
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
            setAiBusy(true)
            aiRepository.summarizeConversation(chat.resolveTitle(currentUserId), transcript)
                .onSuccess { _summaryResult.value = it }
                .onFailure { error ->
                    _statusBanner.value =
                        error.message ?: s(R.string.vm_ai_summary_fallback)
                }
            setAiBusy(false)
        }
    }

    fun translateMessage(message: ChatMessage, language: String) {
        viewModelScope.launch {
            setAiBusy(true)
            // On success the result is stored with its language; on failure the banner gets the
            // error message or a fallback.
            aiRepository.translateMessage(message.text, language)
                .onSuccess { _translationResult.value = language to it }
                .onFailure { error ->
                    _statusBanner.value =
                        error.message ?: s(R.string.vm_ai_translate_fallback)
                }
            setAiBusy(false)
        }
    }

    fun explainMessage(message: ChatMessage) {
        viewModelScope.launch {
            setAiBusy(true)
            val result = aiRepository.explainMessage(message.text)
            if (result.isSuccess) {
                _aiExplainResult.value = result.getOrThrow()
            }
            // A Result is either success or failure, so only one branch writes state; a failure
            // with a null message falls back to a string resource.
            result.exceptionOrNull()?.let {
                _statusBanner.value = it.message ?: s(R.string.vm_ai_explain_fallback)
            }
            setAiBusy(false)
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
            setAiBusy(true)
            val result = aiRepository.aiSearchAssist(cleanQ, contextLines)
            if (result.isSuccess) {
                _aiSearchResult.value = result.getOrThrow()
            }
            result.exceptionOrNull()?.let {
                _statusBanner.value = it.message ?: s(R.string.vm_ai_search_fallback)
            }
            setAiBusy(false)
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
            setAiBusy(true)
            val result = aiRepository.rewriteDraft(draft, tone)
            if (result.isSuccess) {
                onResult(result.getOrThrow())
            }
            result.exceptionOrNull()?.let {
                _statusBanner.value = it.message ?: s(R.string.vm_ai_rewrite_failed)
            }
            setAiBusy(false)
        }
    }

    fun summarizeVoiceMessageTranscript(chatId: String, messageId: String, transcriptText: String) {
        if (transcriptText.isBlank()) return
        viewModelScope.launch {
            setAiBusy(true)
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
            setAiBusy(false)
        }
    }

    // ==========================================================
    // 10. ACCOUNT
    // ==========================================================

    fun signOut(context: android.content.Context) {
        // Runs in the view model scope, so it is cancelled if the view model is cleared first.
        viewModelScope.launch {
            authRepository.signOut(context)
        }
    }

    /*
     * Runs account deletion and phone-credential linking through the auth repository on
     * viewModelScope, and turns each Result into a message held in a private status banner flow.
     * Callers that link a phone also get a callback with the success flag and the error text. Deletion
     * reports only through the banner.
     */
    fun deleteAccount(context: Context) {
        viewModelScope.launch {
            // On failure the exception's own message is shown, and the reauthentication string is
            // used only when that message is null.
            authRepository.deleteAccount(context)
                .onSuccess { _statusBanner.value = s(R.string.vm_account_deleted) }
                .onFailure { error -> _statusBanner.value = error.message ?: s(R.string.vm_delete_reauth) }
        }
    }

    fun linkPhoneCredential(
        context: Context,
        credential: PhoneAuthCredential,
        country: CountryDialCode,
        whatsappOptIn: Boolean,
        onComplete: (Boolean, String?) -> Unit
    ) {
        viewModelScope.launch {
            // The channel is always FIREBASE_SMS here, whatever the WhatsApp opt-in flag says.
            authRepository.linkOrUpdatePhoneCredential(context, credential, country, OtpChannel.FIREBASE_SMS, whatsappOptIn)
                .onSuccess {
                    _statusBanner.value = "Phone number linked and verified."
                    // The banner is set before the callback runs, so it already holds the outcome
                    // when the caller is notified.
                    onComplete(true, null)
                }
                .onFailure { error ->
                    val message = error.message ?: "Couldn't link phone number."
                    _statusBanner.value = message
                    onComplete(false, message)
                }
        }
    }

    private companion object {
        private const val TAG = "DlChatVM"
        /**
         * Keeps upstream collection alive for five seconds after the last subscriber leaves, so a
         * quick resubscribe reuses the running streams instead of restarting them.
         */
        private const val STOP_TIMEOUT_MILLIS = 5_000L
    }

}
