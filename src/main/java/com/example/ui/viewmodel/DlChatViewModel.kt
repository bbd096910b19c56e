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
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.core.LocaleHelper
import com.example.core.StorageBreakdown
import com.example.data.model.AiAssistantMessage
import com.example.data.model.BackupRecord
import com.example.data.model.CallSession
import com.example.data.model.ChatFolder
import com.example.data.model.ChatMessage
import com.example.data.model.ChatRoom
import com.example.data.model.ContactEntry
import com.example.data.model.ContactRequest
import com.example.data.model.DeviceSession
import com.example.data.model.DlStaffRole
import com.example.data.model.ModerationReport
import com.example.data.model.SavedMessage
import com.example.data.model.StoryItem
import com.example.data.model.UiState
import com.example.data.model.UserProfile
import com.example.data.model.UserSetting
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
import kotlin.Pair
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

// Primary ViewModel for DL Chat operations
@OptIn(ExperimentalCoroutinesApi::class)
class DlChatViewModel(
    private val authRepository: AuthRepository,
    private val chatRepository: ChatRepository,
    private val workspaceRepository: UserWorkspaceRepository,
    private val preferencesRepository: PreferencesRepository,
    private val aiRepository: DlAiRepository,
    val currentUserId: String,
    val currentUserEmail: String? = null,
    val isEmailVerified: Boolean = false,
    private val appContext: Context? = null,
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
    private val _currentLanguage = MutableStateFlow("en")

    fun setAppLanguage(code: String) {
        // Normalizing first means the in-memory value and the persisted value are the same code.
        val normalized = LocaleHelper.normalizeCode(code)
        // Set before launching the save, so lookups made right after this call already use the new
        // language while the save is still running. The save is cancelled if viewModelScope ends
        // first.
        _currentLanguage.value = normalized
        // Persist the chosen language
        viewModelScope.launch {
            preferencesRepository.saveLocalUiPreferences(language = normalized)
        }
    }

    /**
     * Every localized message in this class goes through here, including error texts and the AI
     * welcome, so all of them follow the current language.
     */
    private fun s(resId: Int, vararg args: Any): String {
        return LocaleHelper.getString(appContext, _currentLanguage.value, resId, *args)
    }

    // Wraps a source flow into UI states, turning failures into a localized error
    private fun <T> toUiStateFlow(
        source: Flow<T>,
        tagName: String,
        fallbackResId: Int
    ): StateFlow<UiState<T>> = source
        .map<T, UiState<T>> { UiState.Success(it) }
        .catch { error ->
            Log.e(TAG, "$tagName stream failed", error)
            // Only upstream failures reach this catch. After it emits Error the flow completes, so
            // the state stays Error while subscribers remain and the source is not retried.
            emit(UiState.Error(s(fallbackResId)))
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MILLIS), UiState.Loading)

    // ==========================================================
    // 1. CORE STREAMS (AUTHENTICATED CHATS & PROFILES)
    // ==========================================================

    // Check if the current user account is authorized as the DL Chat administrator
    val isAdminUser: Boolean = currentUserEmail == "staff.admin@mail.example" && isEmailVerified

    // Current user's public profile card
    val myProfileState: StateFlow<UiState<UserProfile>> = toUiStateFlow(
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
    val settingsState: StateFlow<UiState<UserSetting>> = toUiStateFlow(
        source = workspaceRepository.observeSettings(currentUserId).map { setting -> setting },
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
        source = chatRepository.observeStories().map { stories -> stories },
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
    private val _statusBanner = MutableStateFlow<String?>(null)
    val statusBanner: StateFlow<String?> = _statusBanner.asStateFlow()

    /**
     * isAdminUser is passed here, so it must stay declared above this line, because initializers
     * run in order. Failures reported through the callback land in the shared banner.
     */
    private val v6 = DlChatV6Coordinator(
        scope = viewModelScope,
        currentUserId = currentUserId,
        isLegacyAdminUser = isAdminUser,
        trustSafetyRepository = trustSafetyRepository,
        supportRepository = supportRepository,
        reportError = { message -> _statusBanner.value = message }
    )

    /**
     * The value is true if either the fixed flag or the role grants admin. For example,
     * isAdminUser false with role.isAdmin true gives true. Until a role arrives, the initial value
     * is isAdminUser.
     */
    private val isStaffAdminFlow: StateFlow<Boolean> = v6.staffRoleState
        .map { role: DlStaffRole -> isAdminUser || role.isAdmin }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MILLIS), isAdminUser)

    /**
     * Built after isStaffAdminFlow because it takes that flow as a constructor argument.
     */
    private val ecosystem = DlChatEcosystemCoordinator(
        scope = viewModelScope,
        currentUserId = currentUserId,
        isStaffAdminFlow = isStaffAdminFlow,
        businessRepository = businessEcosystemRepository,
        developerRepository = developerEcosystemRepository,
        reportError = { message -> _statusBanner.value = message }
    )

    // Moderation reports, only loaded for staff admins
    private val reportsState: StateFlow<UiState<List<ModerationReport>>> = toUiStateFlow(
        source = v6.staffRoleState.flatMapLatest { role: DlStaffRole ->
            val repository = trustSafetyRepository
            // This is re-evaluated on every role emission, and flatMapLatest drops the previous
            // reports query. A role change from admin to non-admin therefore cancels the
            // repository stream at once.
            if ((isAdminUser || role.isAdmin) && repository != null) {
                repository.observeReports()
            } else {
                // A non-admin user or a missing repository yields a Success with an empty list,
                // not an Error.
                flowOf(emptyList<ModerationReport>())
            }
        },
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

    // Derived active conversation for the chat room feed
    val activeChat: StateFlow<ChatRoom?> = combine(
        _selectedChatId,
        myChatsState,
        publicChannelsState
    ) { chatId, my, pub ->
        val list = buildList {
            // A source still in Loading or in Error contributes no chats. The active chat can
            // therefore be null until both lists load, even with an id selected.
            if (my is UiState.Success) addAll(my.data)
            if (pub is UiState.Success) addAll(pub.data)
        }
        // find returns the first match. If the same id is in both lists, the entry from my chats
        // wins because it was added first.
        list.find { it.id == chatId }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MILLIS), null)

    // Messages of the active chat, reloaded when the chat or the page size changes
    val activeMessagesState: StateFlow<UiState<List<ChatMessage>>> = combine(
        activeChat,
        _messagePageSize
    ) { chat, pageSize ->
        if (chat != null) {
            // Only the id and size drive the query. Because the pair is not deduplicated, any new
            // activeChat value for the same id still restarts the stream.
            Pair(chat.id, pageSize)
        } else {
            null
        }
    }.flatMapLatest { params ->
        if (params == null) {
            // Having no active chat gives an empty Success rather than Loading, so the feed does
            // not show a spinner with nothing selected.
            flowOf<UiState<List<ChatMessage>>>(UiState.Success(emptyList()))
        } else {
            val (chatId, pageSize) = params
            // flatMapLatest cancels the previous message query whenever a new pair arrives. For
            // example, raising the size from 100 to 200 drops the 100-message stream and emits
            // Loading again.
            chatRepository.observeMessages(chatId, pageSize)
                .map<List<ChatMessage>, UiState<List<ChatMessage>>> { UiState.Success(it) }
                .onStart { emit(UiState.Loading) }
                .catch { error ->
                    Log.e(TAG, "Messages stream failed", error)
                    // The catch sits on the inner flow, so a failure ends only that chat's query.
                    // Selecting another chat or changing the size still starts a fresh one.
                    emit(UiState.Error(s(com.example.R.string.vm_error_load_messages)))
                }
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MILLIS), UiState.Loading)

    // ==========================================================
    // 3. AI ASSISTANT STATE
    // ==========================================================
    
    private val _aiMessages = MutableStateFlow<List<AiAssistantMessage>>(
        run {
            // The English text is used only when the localized lookup yields a blank string.
            val welcomeText = (s(com.example.R.string.vm_ai_welcome) as CharSequence).ifBlank {
                "Hi, I'm your DL Chat helper. Ask me to help write a message, summarize a chat, check grammar, or explain something you're reading."
            }
            // The history always starts with this single non-user entry.
            listOf(AiAssistantMessage(id = "welcome", isUser = false, text = welcomeText.toString()))
        }
    )
    val aiMessages: StateFlow<List<AiAssistantMessage>> = _aiMessages.asStateFlow()

    /**
     * Tracks whether an AI request is in progress.
     */
    private val _aiBusy = MutableStateFlow(false)
    val aiBusy: StateFlow<Boolean> = _aiBusy.asStateFlow()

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
    
    // Storage usage breakdown
    private val _storageBreakdown = MutableStateFlow<StorageBreakdown>(
        StorageBreakdown()
    )
    /**
     * Holds a default-constructed StorageBreakdown until refreshStorageStats replaces it.
     */
    val storageBreakdown: StateFlow<StorageBreakdown> = _storageBreakdown.asStateFlow()

    /**
     * localString forwards to s(), so strings built by the coordinator follow the current
     * language. It receives selectedChatId only as a read-only StateFlow.
     */
    private val v3 = DlChatV3Coordinator(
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
            // language, including a value just set by setAppLanguage, and the value is not
            // normalized here.
            preferencesRepository.getAppearanceFlow().collect { prefs ->
                // Sync local language UI translations
                _currentLanguage.value = prefs.appLanguage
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
