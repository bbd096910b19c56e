/*
 * Gathers the chat app's device-pairing, sync, privacy-lock, group-forum and account-linking
 * actions behind one object that a view model owns and drives. Repository flows become UI state
 * through toState, and the topic and event lists follow whichever chat id selectedChatId
 * currently holds. Each public action checks for the repository or context it needs, returns
 * silently when that is null, and otherwise launches a perform helper in the shared scope, passing
 * this coordinator along. Lock, vault, pending-sync and local-account flags live in private
 * mutable flows that expose read-only views. Results reach the user as text through onBanner.
 */
package com.example.ui.viewmodel

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Build
import com.example.R
import com.example.core.DeathLegionOAuthClient
import com.example.core.DeathLegionUserInfo
import com.example.core.LocalAccountSlot
import com.example.core.MultiAccountManager
import com.example.core.OfflineSyncEngine
import com.example.core.ParsedDlQrPayload
import com.example.core.PendingSyncMutation
import com.example.core.QrCodeUtils
import com.example.core.SecurityPrivacyManager
import com.example.data.model.AccountSessionRecord
import com.example.data.model.ChatDraft
import com.example.data.model.ChatExportRecord
import com.example.data.model.ChatMessage
import com.example.data.model.ChatRoom
import com.example.data.model.ChatTopic
import com.example.data.model.DeviceKeyBundle
import com.example.data.model.DeviceNotification
import com.example.data.model.DevicePairingSession
import com.example.data.model.DeviceSession
import com.example.data.model.GroupEvent
import com.example.data.model.PrivateChatSetting
import com.example.data.model.SyncEvent
import com.example.data.model.UiState
import com.example.data.model.UserSetting
import com.example.data.repository.AuthRepository
import com.example.data.repository.ChatRepository
import com.example.data.repository.CreatedPairingChallenge
import com.example.data.repository.GroupForumRepository
import com.example.data.repository.LinkedDevicesRepository
import com.example.data.repository.UserWorkspaceRepository
import kotlinx.coroutines.CoroutineScope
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
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * The linked-devices and forum repositories and the context are nullable, so every feature that
 * depends on one is inert when it is absent. When there is no context, the default localString
 * returns an empty string instead of looking up a resource.
 */
class DlChatV3Coordinator(
    private val scope: CoroutineScope,
    internal val currentUserId: String,
    private val appContext: Context?,
    private val selectedChatId: StateFlow<String?>,
    private val authRepository: AuthRepository,
    internal val workspaceRepository: UserWorkspaceRepository,
    internal val chatRepository: ChatRepository,
    linkedDevicesRepository: LinkedDevicesRepository?,
    groupForumRepository: GroupForumRepository?,
    reportError: (String) -> Unit,
    private val localString: (Int, Array<out Any>) -> String = { res, args ->
        appContext?.let { ctx -> if (args.isEmpty()) ctx.getString(res) else ctx.getString(res, *args) } ?: ""
    }
) {
    internal val linkedRepo = linkedDevicesRepository
    internal val forumRepo = groupForumRepository
    internal val onBanner = reportError

    // Every character outside letters, digits, underscore and hyphen becomes an underscore, and
    // the id is cut to 64 characters. For example, a model of "Pixel 7 Pro" gives
    // "android_Pixel_7_Pro".
    val currentDeviceId: String = "android_${Build.MODEL}".replace("[^a-zA-Z0-9_\\-]".toRegex(), "_").take(64)

    // The vararg arrives as an array and is passed through unchanged. When it is empty, the
    // default resolver calls getString without format arguments.
    internal fun resolveResString(
        resId: Int,
        vararg args: Any
    ): String = localString(resId, args)

    internal fun s(resId: Int, vararg args: Any): String = resolveResString(resId, *args)

    private fun handleStateError(tag: String) = DlReliability.report("V3 state stream recovered: $tag")

    // Each value is wrapped in UiState.Success, and the state starts as Success(initial), so
    // collectors never see a loading state. The upstream stays subscribed for five seconds after
    // the last collector leaves. After an upstream error, catch emits nothing further, so the
    // state keeps its last value and handleStateError is called with the tag.
    private fun <T> Flow<T>.toState(tag: String, initial: T): StateFlow<UiState<T>> =
        this
            .map { UiState.Success(it) as UiState<T> }
            .catch { error -> handleStateError(tag) }
            .stateIn(scope, SharingStarted.WhileSubscribed(5_000), UiState.Success(initial))

    // Without a linked-devices repository this state and the seven that follow hold a permanent
    // empty list.
    val pairingSessionsState: StateFlow<UiState<List<DevicePairingSession>>> =
        (linkedRepo?.observePairingSessions(currentUserId) ?: flowOf(emptyList())).toState("Pairing", emptyList())

    val deviceNotificationsState: StateFlow<UiState<List<DeviceNotification>>> =
        (linkedRepo?.observeDeviceNotifications(currentUserId) ?: flowOf(emptyList())).toState("DeviceNotifs", emptyList())

    val syncEventsState: StateFlow<UiState<List<SyncEvent>>> =
        (linkedRepo?.observeSyncEvents(currentUserId) ?: flowOf(emptyList())).toState("SyncEvents", emptyList())

    val deviceKeyBundlesState: StateFlow<UiState<List<DeviceKeyBundle>>> =
        (linkedRepo?.observeDeviceKeyBundles(currentUserId) ?: flowOf(emptyList())).toState("KeyBundles", emptyList())

    val accountSessionsState: StateFlow<UiState<List<AccountSessionRecord>>> =
        (linkedRepo?.observeAccountSessions(currentUserId) ?: flowOf(emptyList())).toState("Accounts", emptyList())

    val privateChatSettingsState: StateFlow<UiState<List<PrivateChatSetting>>> =
        (linkedRepo?.observePrivateChatSettings(currentUserId) ?: flowOf(emptyList())).toState("PrivateChats", emptyList())

    val chatDraftsState: StateFlow<UiState<List<ChatDraft>>> =
        (linkedRepo?.observeChatDrafts(currentUserId) ?: flowOf(emptyList())).toState("Drafts", emptyList())

    val chatExportsState: StateFlow<UiState<List<ChatExportRecord>>> =
        (linkedRepo?.observeChatExports(currentUserId) ?: flowOf(emptyList())).toState("Exports", emptyList())

    // flatMapLatest cancels the previous chat's topic stream whenever the active chat id changes.
    // A blank id or a missing forum repository yields an empty list.
    val activeTopicsState: StateFlow<UiState<List<ChatTopic>>> = selectedChatId
        .flatMapLatest { chatId ->
            if (!chatId.isNullOrBlank() && forumRepo != null) forumRepo.observeTopics(chatId)
            else flowOf(emptyList())
        }
        .toState("Topics", emptyList())

    // Follows the same switching rule as activeTopicsState, but for the active chat's group
    // events.
    val activeEventsState: StateFlow<UiState<List<GroupEvent>>> = selectedChatId
        .flatMapLatest { chatId ->
            if (!chatId.isNullOrBlank() && forumRepo != null) forumRepo.observeGroupEvents(chatId)
            else flowOf(emptyList())
        }
        .toState("Events", emptyList())

    // The topic the open conversation shows and posts into (picked in GroupTopicsDialog); null is
    // every topic. A pick belongs to the chat it was made in, so another chat starts unscoped.
    private val _pickedTopic = MutableStateFlow<Pair<String?, String?>>(null to null)
    val activeTopicId: StateFlow<String?> = combine(selectedChatId, _pickedTopic) { chatId, picked ->
        picked.second.takeIf { picked.first == chatId }
    }.stateIn(scope, SharingStarted.Eagerly, null)

    fun selectTopic(topicId: String?) {
        _pickedTopic.value = selectedChatId.value to topicId
    }

    // Kept internal and mutable so the pairing helpers, which receive this coordinator, can
    // publish or clear the challenge. The UI reads only activeChallenge.
    internal val _activeChallenge = MutableStateFlow<CreatedPairingChallenge?>(null)
    val activeChallenge: StateFlow<CreatedPairingChallenge?> = _activeChallenge.asStateFlow()

    private val _appLocked = MutableStateFlow(false)
    val appLocked: StateFlow<Boolean> = _appLocked.asStateFlow()

    // Seeded from the persisted offline queue when the coordinator is built, or 0 when there is no
    // context.
    internal val _pendingSyncCount = MutableStateFlow(
        appContext?.let { OfflineSyncEngine.getPendingMutations(it, currentUserId).size } ?: 0
    )
    val pendingSyncCount: StateFlow<Int> = _pendingSyncCount.asStateFlow()

    // Loaded once at construction. After that it changes only through removeLocalAccountSlot.
    private val _localAccounts = MutableStateFlow(appContext?.let { MultiAccountManager.listAccounts(it) } ?: emptyList())
    val localAccounts: StateFlow<List<LocalAccountSlot>> = _localAccounts.asStateFlow()

    private val _hiddenUnlocked = MutableStateFlow(false)
    val hiddenUnlocked: StateFlow<Boolean> = _hiddenUnlocked.asStateFlow()
    fun setAppLocked(locked: Boolean) {
        _appLocked.value = locked
    }

    fun setHiddenVaultUnlocked(unlocked: Boolean) {
        _hiddenUnlocked.value = unlocked
    }

    // A null settings object or a missing context leaves the lock state untouched. Locking the app
    // also relocks the hidden vault, so unlocking the app alone never exposes hidden chats.
    fun checkAutoLockOnForeground(settings: UserSetting?) {
        val ctx = appContext ?: return
        if (settings != null && SecurityPrivacyManager.shouldAutoLock(
                ctx,
                currentUserId,
                settings.autoLockSeconds,
                settings.appLockEnabled
            )
        ) {
            _appLocked.value = true
            _hiddenUnlocked.value = false
        }
    }

    // Stores the time the app went to the background for this user. A later
    // checkAutoLockOnForeground compares against it.
    fun recordBackgroundForAutoLock() {
        val ctx = appContext ?: return
        SecurityPrivacyManager.recordBackgroundTimestamp(ctx, currentUserId)
    }

    // Like the other launchers below, this returns without effect when linkedRepo is null. The
    // work runs inside the coroutine scope, so the caller is never blocked.
    fun generatePairingQr(deviceName: String, deviceType: String, osName: String, browserName: String) {
        val repo = linkedRepo ?: return
        scope.launch {
            generatePairingQrJob(repo, deviceName, deviceType, osName, browserName, this@DlChatV3Coordinator)
        }
    }

    fun cancelActivePairing(sessionId: String) {
        val repo = linkedRepo ?: return
        scope.launch {
            runCancelActivePairing(repo, sessionId)
        }
    }

    // The payload kind picked by QrCodeUtils decides the branch: pairing, group invite, user
    // profile, or unrecognized.
    fun confirmScannedPairingQr(rawQrText: String, onInviteScanned: (String, String) -> Unit = { _, _ -> }) {
        when (val parsed = QrCodeUtils.parseQrContent(rawQrText)) {
            is ParsedDlQrPayload.PairingQr -> {
                // A pairing code that belongs to another account is rejected with a banner before
                // the repository is checked. That banner therefore appears even when linkedRepo is
                // null.
                if (parsed.ownerUid != currentUserId) {
                    onBanner(resolveResString(R.string.v3_qr_wrong_account))
                    return
                }
                val repo = linkedRepo ?: return
                scope.launch {
                    runConfirmScannedPairingQr(repo, parsed)
                }
            }
            is ParsedDlQrPayload.GroupInviteQr -> {
                // The scanned invite code is passed to onInviteScanned together with the chat id
                // that the join step hands to its onOpenChat callback.
                joinByInviteQr(parsed.chatId, parsed.inviteCode) { chatId ->
                    onInviteScanned(chatId, parsed.inviteCode)
                }
            }
            is ParsedDlQrPayload.UserProfileQr -> {
                // Profile codes only show the username as a banner. No chat or profile is opened.
                onBanner("@${parsed.username}")
            }
            is ParsedDlQrPayload.Unknown -> {
                onBanner(resolveResString(R.string.vm_qr_unrecognized))
            }
        }
    }

    fun joinByInviteQr(chatId: String?, inviteCode: String, onOpenChat: (String) -> Unit = { }) {
        val repo = forumRepo ?: return
        scope.launch {
            joinByInviteQrJob(repo, chatId, inviteCode, onOpenChat, this@DlChatV3Coordinator)
        }
    }

    fun confirmManualPairing(sessionId: String, rawToken: String) {
        val repo = linkedRepo ?: return
        scope.launch {
            runConfirmManualPairing(repo, sessionId, rawToken)
        }
    }

    fun renameDevice(deviceId: String, newName: String) {
        val repo = linkedRepo ?: return
        scope.launch {
            renameDeviceTask(repo, deviceId, newName)
        }
    }

    fun rotateDeviceToken(device: DeviceSession) {
        val repo = linkedRepo ?: return
        scope.launch {
            rotateDeviceTokenTask(repo, device)
        }
    }

    fun revokeAllOtherDevices() {
        val repo = linkedRepo ?: return
        scope.launch {
            revokeAllOtherDevicesTask(repo)
        }
    }

    fun markNotificationRead(notifId: String) {
        val repo = linkedRepo ?: return
        scope.launch {
            markNotificationReadJob(repo, notifId)
        }
    }

    fun toggleChatHidden(chatId: String, currentlyHidden: Boolean, currentlyLocked: Boolean) {
        val repo = linkedRepo ?: return
        scope.launch {
            applyChatHidden(repo, chatId, currentlyHidden, currentlyLocked)
        }
    }

    fun toggleChatLocked(chatId: String, currentlyHidden: Boolean, currentlyLocked: Boolean) {
        val repo = linkedRepo ?: return
        scope.launch {
            applyChatLocked(repo, chatId, currentlyHidden, currentlyLocked)
        }
    }

    fun saveDraft(chatId: String, text: String, replyToId: String? = null) {
        val repo = linkedRepo ?: return
        scope.launch {
            saveDraftTask(repo, chatId, text, replyToId)
        }
    }

    // Needs no repository. The given context and uri are passed straight to the export helper,
    // together with the chosen format.
    fun exportSingleChat(context: Context, uri: Uri, chat: ChatRoom, messages: List<ChatMessage>, format: String) {
        scope.launch {
            exportSingleChat(chat, format, messages, context, uri)
        }
    }

    fun createTopic(chat: ChatRoom, title: String, iconEmoji: String) {
        val repo = forumRepo ?: return
        scope.launch {
            runCreateTopic(repo, chat, title, iconEmoji)
        }
    }

    fun createGroupEvent(chatId: String, title: String, description: String, hoursFromNow: Long) {
        val repo = forumRepo ?: return
        // The event ends a whole number of hours from now, and only the end time is handed to the
        // helper. Hours are clamped to the range 1 to 720. For example, 0 becomes 1 hour, which is
        // 3_600_000 ms. A value of 1000 becomes 720 hours, which is 2_592_000_000 ms.
        val startMs = System.currentTimeMillis()
        val endMs = startMs + hoursFromNow.coerceIn(1, 720) * 3_600_000L
        scope.launch {
            runCreateGroupEvent(repo, chatId, title, description, endMs)
        }
    }

    fun toggleEventRsvp(chatId: String, eventId: String) {
        val repo = forumRepo ?: return
        scope.launch {
            applyEventRsvp(repo, chatId, eventId)
        }
    }

    // Every moderation field defaults to null, so a call can change just one setting and pass null
    // for the rest to the helper.
    fun updateGroupModeration(
        chat: ChatRoom,
        slowModeSeconds: Int? = null,
        toggleRestrictedUid: String? = null,
        antiSpamEnabled: Boolean? = null,
        topicsEnabled: Boolean? = null,
        linkedGroupId: String? = null,
        inviteExpiresAtEpochMs: Long? = null
    ) {
        val repo = forumRepo ?: return
        scope.launch {
            UpdateGroupModerationBlock(
                repo,
                chat,
                slowModeSeconds,
                toggleRestrictedUid,
                antiSpamEnabled,
                topicsEnabled,
                linkedGroupId,
                inviteExpiresAtEpochMs,
                this@DlChatV3Coordinator
            ).run()
        }
    }

    fun incrementChannelView(chat: ChatRoom) {
        val repo = forumRepo ?: return
        // View counts are bumped only for rooms whose type is exactly "CHANNEL". Other room types
        // return without launching anything.
        if (chat.type != "CHANNEL") return
        scope.launch {
            incrementChannelViewJob(repo, chat)
        }
    }

    // The mutation is persisted first and the count is refreshed from the stored queue, not
    // incremented. The badge then shows however many entries the engine actually kept. A flush is
    // attempted right away, so with a repository available the queue may drain at once.
    fun recordOfflineSyncOrFlush(entityType: String, entityId: String, operation: String, summary: String) {
        val ctx = appContext ?: return
        val mutation =
            PendingSyncMutation(
                entityType = entityType,
                entityId = entityId,
                operation = operation,
                versionEpochMs = System.currentTimeMillis(),
                payloadSummary = summary
            )
        // Queueing happens before any network attempt, so the change survives even if the flush
        // never runs.
        OfflineSyncEngine.enqueueMutation(ctx, currentUserId, mutation)
        _pendingSyncCount.value = OfflineSyncEngine.getPendingMutations(ctx, currentUserId).size
        flushOfflineSyncQueue()
    }

    fun flushOfflineSyncQueue() {
        val ctx = appContext ?: return
        val repo = linkedRepo ?: return
        // The pending list is read synchronously before launching. The helper works on that
        // snapshot, and mutations enqueued later wait for the next flush. An empty queue launches
        // nothing.
        val pending = OfflineSyncEngine.getPendingMutations(ctx, currentUserId)
        if (pending.isEmpty()) return
        scope.launch {
            flushOfflineSyncQueue(pending, repo, ctx)
        }
    }

    fun removeLocalAccountSlot(uid: String) {
        val ctx = appContext ?: return
        // The flow takes the list that removeAccount returns, so the UI shows the remaining slots
        // without reloading.
        _localAccounts.value = MultiAccountManager.removeAccount(ctx, uid)
        onBanner(resolveResString(R.string.v3_account_removed))
    }

    // The current session is signed out before the interactive sign-in starts. A failure shows its
    // message, or a fallback resource string when the message is null.
    fun switchAccountInteractive(activity: Activity) {
        scope.launch {
            authRepository.signOut(activity)
            authRepository.signInInteractive(activity)
                .onFailure { error ->
                    onBanner(error.message ?: resolveResString(R.string.vm_account_switch_cancelled))
                }
        }
    }

    // A uri that parseCallbackUri cannot read is ignored with no banner. A reported error shows
    // its description, falling back to the error field itself. A missing code shows a separate
    // banner. Only a callback with a code and no error starts the exchange.
    fun handleDeathLegionOAuthCallback(context: Context, uri: Uri) {
        val payload = DeathLegionOAuthClient.parseCallbackUri(uri) ?: return
        if (!payload.error.isNullOrBlank()) {
            onBanner(resolveResString(R.string.v3_legion_error, payload.errorDescription ?: payload.error.orEmpty()))
            return
        }
        val code = payload.code
        if (code.isNullOrBlank()) {
            onBanner(resolveResString(R.string.v3_legion_missing_code))
            return
        }
        scope.launch {
            handleDeathLegionOAuthCallbackJob(context, code, payload, this@DlChatV3Coordinator)
        }
    }

    // Uses only the context passed in by the caller, like the other session operations below;
    // appContext is not consulted.
    fun completePendingDeathLegionAuthCode(context: Context) {
        scope.launch {
            runCompletePendingDeathLegionAuthCode(context)
        }
    }

    fun linkDeathLegionWithAccessToken(context: Context, accessToken: String) {
        scope.launch {
            linkDeathLegionWithAccessTokenJob(context, accessToken, this@DlChatV3Coordinator)
        }
    }

    fun refreshDeathLegionSession(context: Context) {
        scope.launch {
            refreshDeathLegionSessionTask(context)
        }
    }

    fun introspectDeathLegionSession(context: Context) {
        scope.launch {
            introspectDeathLegionSessionJob(context, this@DlChatV3Coordinator)
        }
    }

    fun disconnectDeathLegion(context: Context) {
        scope.launch {
            runDisconnectDeathLegion(context)
        }
    }

    // Suspends until the workspace repository has stored the profile. On success the banner names
    // the username, or the legion user id when the username is blank. On failure it shows the
    // error message, or a fallback string when the message is null.
    internal suspend fun linkDeathLegionUserInfo(info: DeathLegionUserInfo) {
        workspaceRepository.linkDeathLegionProfile(info)
            .onSuccess {
                onBanner(
                    resolveResString(
                        R.string.vm_legion_linked,
                        info.username.ifBlank { info.legionUserId }
                    )
                )
            }
            .onFailure {
                onBanner(it.message ?: resolveResString(R.string.v3_legion_save_failed))
            }
    }
}
