/*
 * The signed-in shell: six destinations (chats, contacts, calls, stories, AI, settings) in a
 * bottom bar built from NavDestinationSpec, each tab hosting its screen with the view model's
 * state. Over the tabs sit the status banner (the view model's statusBanner, cleared once shown)
 * and the offline banner (no network; with pending offline changes its own text), a ringing or
 * active call's overlay, the account status screen that the restriction banners open, and the app
 * lock over everything while v3.appLocked. A pending dlchat:// link goes to
 * v3.confirmScannedPairingQr once and is then consumed.
 */
package com.example.ui.screens

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.automirrored.outlined.Chat
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.AutoStories
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Contacts
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.AutoStories
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.Contacts
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.R
import com.example.data.model.CallStatus
import com.example.data.model.DlFeatureRestriction
import com.example.data.model.UiState
import com.example.data.repository.PreferencesRepository
import com.example.ui.viewmodel.DlChatViewModel

/**
 * Tab indices are positions in the destinations list below, so TAB_CHATS must stay the first entry
 * and TAB_SETTINGS the sixth; the when over selectedTab uses the bare numbers 1 to 4 for the tabs
 * in between.
 */
private const val TAB_CHATS = 0
private const val TAB_SETTINGS = 5

/**
 * Apart from the deep link, which it reports handled through onConsumeDeepLink, everything is read
 * from viewModel; preferencesRepository is only passed on to SettingsScreen.
 */
@Composable
fun MainShellScreen(
    viewModel: DlChatViewModel,
    preferencesRepository: PreferencesRepository,
    pendingLaunchXSubmitUrl: String?,
    onConsumeDeepLink: () -> Unit
) {
    val context = LocalContext.current
    val myUid = viewModel.currentUserId
    // rememberSaveable keeps the chosen tab across rotation and process recreation, while the
    // remember flags below reset to false, so an open account status or policies layer closes
    // after a configuration change.
    var selectedTab by rememberSaveable { mutableIntStateOf(TAB_CHATS) }
    var showAccountStatus by remember { mutableStateOf(false) }
    // showPolicies only matters while showAccountStatus is true; it swaps the account status
    // screen for the community policies inside the same full-screen surface.
    var showPolicies by remember { mutableStateOf(false) }
    // A story reply waits here until openDirectChat has made the peer's chat the active one.
    var pendingStoryReply by remember { mutableStateOf<Pair<String, String>?>(null) }

    val profileUi by viewModel.myProfileState.collectAsStateWithLifecycle()
    val usersState by viewModel.discoverableUsersState.collectAsStateWithLifecycle()
    val contactsUi by viewModel.contactsState.collectAsStateWithLifecycle()
    val requestsUi by viewModel.contactRequestsState.collectAsStateWithLifecycle()
    val callsState by viewModel.callsState.collectAsStateWithLifecycle()
    val storiesState by viewModel.storiesState.collectAsStateWithLifecycle()
    val aiMessages by viewModel.aiMessages.collectAsStateWithLifecycle()
    val aiBusy by viewModel.aiBusy.collectAsStateWithLifecycle()
    val settingsUi by viewModel.settingsState.collectAsStateWithLifecycle()
    val activeChat by viewModel.activeChat.collectAsStateWithLifecycle()
    val statusBanner by viewModel.statusBanner.collectAsStateWithLifecycle()
    val appLocked by viewModel.v3.appLocked.collectAsStateWithLifecycle()
    val pendingSyncCount by viewModel.v3.pendingSyncCount.collectAsStateWithLifecycle()
    // Read so that the restriction notices below are worked out again when the enforcement changes.
    val enforcement by viewModel.v6.myEnforcementState.collectAsStateWithLifecycle()
    val warnings by viewModel.v6.myWarningsState.collectAsStateWithLifecycle()
    val restrictions by viewModel.v6.myRestrictionsState.collectAsStateWithLifecycle()
    val appeals by viewModel.v6.myAppealsState.collectAsStateWithLifecycle()

    // Each of these is null, or empty for allUsers, until its state is UiState.Success, so while
    // loading or after an error the screens get no profile, no settings and no users.
    val profile = (profileUi as? UiState.Success)?.data
    val setting = (settingsUi as? UiState.Success)?.data
    val allUsers = (usersState as? UiState.Success)?.data.orEmpty()
    // The callback runs only when the value goes from false to true inside the network callback,
    // so the queue flush on viewModel.v3 happens once per reconnection.
    val isOnline = rememberIsOnline(context) { viewModel.v3.flushOfflineSyncQueue() }

    // Keyed on the link, so a new link starts the effect again, and a null one returns at once.
    LaunchedEffect(pendingLaunchXSubmitUrl) {
        val url = pendingLaunchXSubmitUrl ?: return@LaunchedEffect
        // When pairing completes, its callback selects the resulting chat and switches to the
        // chats tab; the callback's second argument is not used.
        viewModel.v3.confirmScannedPairingQr(url) { chatId, _ ->
            viewModel.selectChat(chatId)
            selectedTab = TAB_CHATS
        }
        // Runs right after confirmScannedPairingQr is called, without waiting for its callback, so
        // the link is reported consumed whether or not pairing finishes.
        onConsumeDeepLink()
    }

    // Runs again whenever the active chat or the pending reply changes, and sends only once the
    // active chat is DIRECT and includes the peer. For example, replying to peer P stores (P's
    // uid, text); if a group chat is still active the effect returns, then fires again when
    // openDirectChat makes the chat with P active.
    LaunchedEffect(activeChat, pendingStoryReply) {
        val (peerUid, text) = pendingStoryReply ?: return@LaunchedEffect
        val chat = activeChat ?: return@LaunchedEffect
        if (chat.type == "DIRECT" && peerUid in chat.memberUids) {
            viewModel.sendTextMessage(chat, text = text)
            // Cleared after sending so that a later change of activeChat cannot send the same text
            // twice.
            pendingStoryReply = null
        }
    }

    val snackbarHostState = remember { SnackbarHostState() }
    // showSnackbar suspends until the snackbar is dismissed or times out, and only then is the
    // banner cleared; if a new banner arrives first, the effect restarts, the shown snackbar is
    // cancelled and clearBanner waits for the new one.
    LaunchedEffect(statusBanner) {
        val message = statusBanner ?: return@LaunchedEffect
        snackbarHostState.showSnackbar(message, withDismissAction = true)
        viewModel.clearBanner()
    }

    // Built on every composition from string resources; the order here fixes each tab's index,
    // which the bottom bar stores in selectedTab and the when below maps back to a screen.
    val destinations = listOf(
        NavDestinationSpec(stringResource(R.string.nav_chats), Icons.AutoMirrored.Filled.Chat, Icons.AutoMirrored.Outlined.Chat, "tab_chats"),
        NavDestinationSpec(stringResource(R.string.nav_contacts), Icons.Filled.Contacts, Icons.Outlined.Contacts, "tab_contacts"),
        NavDestinationSpec(stringResource(R.string.nav_calls), Icons.Filled.Call, Icons.Outlined.Call, "tab_calls"),
        NavDestinationSpec(stringResource(R.string.nav_stories), Icons.Filled.AutoStories, Icons.Outlined.AutoStories, "tab_stories"),
        NavDestinationSpec(stringResource(R.string.nav_ai), Icons.Filled.AutoAwesome, Icons.Outlined.AutoAwesome, "tab_ai"),
        NavDestinationSpec(stringResource(R.string.nav_settings), Icons.Filled.Settings, Icons.Outlined.Settings, "tab_settings")
    )
    // Shared by the restriction banners of the contacts, calls and stories tabs; it only raises
    // the account status layer.
    val openAccountStatus = { showAccountStatus = true }

    // Children of this Box are drawn in order, so later layers cover earlier ones: the Scaffold
    // with the tabs, then the call overlay, then account status, then the app lock on top.
    Box(modifier = Modifier.fillMaxSize()) {
        Scaffold(
            snackbarHost = { SnackbarHost(snackbarHostState, modifier = Modifier.testTag("status_banner")) },
            bottomBar = {
                NavigationBar {
                    // index doubles as the tab id, so tapping an item sets selectedTab to its
                    // position, and only the selected item shows its filled icon, the rest their
                    // outlined one.
                    destinations.forEachIndexed { index, destination ->
                        NavigationBarItem(
                            selected = selectedTab == index,
                            onClick = { selectedTab = index },
                            icon = {
                                Icon(
                                    if (selectedTab == index) destination.selectedIcon else destination.unselectedIcon,
                                    contentDescription = null
                                )
                            },
                            label = { Text(destination.label, maxLines = 1) },
                            modifier = Modifier.testTag(destination.tag)
                        )
                    }
                }
            }
        ) { padding ->
            Column(modifier = Modifier.fillMaxSize().padding(padding)) {
                // The banner takes space above the tab content rather than covering it, so the tab
                // is pushed down while offline.
                if (!isOnline) {
                    Text(
                        text = if (pendingSyncCount > 0) {
                            stringResource(R.string.shell_offline_banner_pending)
                        } else {
                            stringResource(R.string.shell_offline_banner)
                        },
                        color = MaterialTheme.colorScheme.onErrorContainer,
                        style = MaterialTheme.typography.labelMedium,
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(MaterialTheme.colorScheme.errorContainer)
                            .padding(horizontal = 16.dp, vertical = 6.dp)
                            .testTag("offline_banner")
                    )
                }
                Box(modifier = Modifier.weight(1f)) {
                    // The else branch catches TAB_SETTINGS and any other value, so an index
                    // outside 0 to 4 shows settings.
                    when (selectedTab) {
                        TAB_CHATS -> ChatsListPane(
                            viewModel = viewModel,
                            onOpenSettings = { selectedTab = TAB_SETTINGS }
                        )
                        // Opening a direct chat from contacts also jumps to the chats tab so the
                        // pane shows it.
                        1 -> ContactsScreen(
                            myUid = myUid,
                            profile = profile,
                            usersState = usersState,
                            contacts = (contactsUi as? UiState.Success)?.data.orEmpty(),
                            contactRequests = (requestsUi as? UiState.Success)?.data.orEmpty(),
                            onOpenDirectChat = { user ->
                                viewModel.openDirectChat(user)
                                selectedTab = TAB_CHATS
                            },
                            onSendContactRequest = viewModel::sendContactRequest,
                            onRespondContactRequest = viewModel::respondContactRequest,
                            onToggleFavorite = viewModel::toggleContactFavorite,
                            onToggleBlock = viewModel::toggleBlockUser,
                            contextualRestrictionText = enforcement?.let {
                                // With enforcement null no notice is computed and the screen gets
                                // null; otherwise restrictionNoticeFor receives both SEND_INVITES
                                // and SEND_DM in one call.
                                viewModel.v6.restrictionNoticeFor(DlFeatureRestriction.SEND_INVITES, DlFeatureRestriction.SEND_DM)
                            },
                            onAppeal = openAccountStatus
                        )
                        2 -> CallsScreen(
                            myUid = myUid,
                            callsState = callsState,
                            allUsers = allUsers,
                            onStartCall = viewModel::startCall,
                            contextualBanner = enforcement?.let { viewModel.v6.restrictionNoticeFor(DlFeatureRestriction.START_CALLS) },
                            onBannerAction = openAccountStatus
                        )
                        // A story reply does not change tab: it stores the peer and text in
                        // pendingStoryReply and opens the direct chat, and the story reply effect
                        // sends the text once that chat is active.
                        3 -> StoriesScreen(
                            myUid = myUid,
                            storiesState = storiesState,
                            allUsers = allUsers,
                            onCreateStory = { text, bgHex, imageUri, hiddenFrom ->
                                viewModel.createStory(context, text, bgHex, imageUri, hiddenFrom)
                            },
                            onViewOrReactStory = viewModel::viewOrReactStory,
                            onReplyToStory = { peer, text ->
                                pendingStoryReply = peer.userId to text
                                viewModel.openDirectChat(peer)
                            },
                            bannerText = enforcement?.let { viewModel.v6.restrictionNoticeFor(DlFeatureRestriction.POST_STORIES) },
                            onBannerAction = openAccountStatus
                        )
                        // AI counts as enabled until settings have loaded; only a loaded setting
                        // with aiEnabled false turns it off.
                        4 -> DlAiScreen(
                            messages = aiMessages,
                            isLoading = aiBusy,
                            isEnabled = setting?.aiEnabled ?: true,
                            onAsk = viewModel::askDlAi
                        )
                        else -> SettingsScreen(
                            viewModel = viewModel,
                            preferencesRepository = preferencesRepository
                        )
                    }
                }
            }
        }

        // Picks the first call, in the order callsState lists them, that is ringing or active and
        // has this user as caller or callee; any other live calls are ignored, and while the state
        // is not Success there is no overlay.
        val liveCall = (callsState as? UiState.Success)?.data?.firstOrNull { call ->
            val status = CallStatus.fromRaw(call.status)
            (status == CallStatus.RINGING || status == CallStatus.ACTIVE) &&
                (call.callerId == myUid || call.calleeId == myUid)
        }
        if (liveCall != null) {
            // Accept and decline send a duration of 0; only ending passes the seconds reported by
            // the overlay.
            ActiveCallOverlay(
                myUid = myUid,
                call = liveCall,
                onAccept = { viewModel.updateCallStatus(liveCall.id, "ACTIVE", 0L) },
                onDecline = { viewModel.updateCallStatus(liveCall.id, "DECLINED", 0L) },
                onEnd = { seconds -> viewModel.updateCallStatus(liveCall.id, "ENDED", seconds) }
            )
        }

        // The Surface fills the screen, so the tabs and any call overlay stay hidden behind it
        // while account status is open.
        if (showAccountStatus) {
            Surface(modifier = Modifier.fillMaxSize()) {
                if (showPolicies) {
                    CommunityPoliciesScreen(onBack = { showPolicies = false })
                } else {
                    // For an appeal the enforcer is the enforcedByUid of the restriction with the
                    // given id; if none matches it falls back to enforcement.lastEnforcedBy, and
                    // to an empty string when enforcement is null. The middle argument from the
                    // screen is not passed on.
                    AccountStatusScreen(
                        enforcement = enforcement,
                        warnings = warnings,
                        restrictions = restrictions,
                        appeals = appeals,
                        onBack = { showAccountStatus = false },
                        onAcknowledgeWarning = viewModel.v6::acknowledgeWarning,
                        onSubmitAppeal = { restrictionId, _, message ->
                            val enforcer = restrictions.firstOrNull { it.id == restrictionId }?.enforcedByUid
                                ?: enforcement?.lastEnforcedBy.orEmpty()
                            viewModel.v6.submitAppeal(restrictionId, enforcer, message)
                        },
                        onProvideAppealInfo = viewModel.v6::provideAppealAdditionalInfo,
                        onReviewGuidelines = { showPolicies = true }
                    )
                }
            }
        }

        // As the last child the lock covers every other layer; biometricEnabled is true only when
        // settings have loaded with biometricLockEnabled set, and the display name is empty until
        // the profile loads.
        if (appLocked) {
            AppLockOverlay(
                uid = myUid,
                displayName = profile?.displayName.orEmpty(),
                biometricEnabled = setting?.biometricLockEnabled == true,
                onUnlocked = { viewModel.v3.setAppLocked(false) },
                onSignOut = { viewModel.signOut(context) }
            )
        }
    }
}

/**
 * Whether the device has a network, following the system's default network; [onReconnected] runs
 * when a network comes back after being lost.
 */
@Composable
private fun rememberIsOnline(context: Context, onReconnected: () -> Unit): Boolean {
    // Looked up once per context; getSystemService can return null, so every use below goes
    // through a safe call.
    val connectivity = remember(context) { context.getSystemService(ConnectivityManager::class.java) }
    // Starts from whether a default network exists at first composition; the callback keeps it
    // current afterwards.
    var online by remember { mutableStateOf(connectivity?.activeNetwork != null) }
    // Keyed on the manager, so the callback is registered once and unregistered when this leaves
    // composition or the manager changes.
    DisposableEffect(connectivity) {
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // onReconnected runs only on a change from offline to online; a switch between
                // networks while still online does not trigger it.
                if (!online) onReconnected()
                online = true
            }

            override fun onLost(network: Network) {
                // Stays online only if an active network exists that is not the one just lost; for
                // example losing Wi-Fi while activeNetwork already reports mobile data keeps true,
                // while losing the only network sets false.
                online = connectivity?.activeNetwork.let { it != null && it != network }
            }
        }
        // registerDefaultNetworkCallback reports only on the system default network, not on every
        // interface.
        connectivity?.registerDefaultNetworkCallback(callback)
        onDispose { connectivity?.unregisterNetworkCallback(callback) }
    }
    return online
}
