/*
 * The chats destination: my chats (pinned, muted, typing, draft and locked marks) filtered by folder
 * and search, an AI search over the chat previews, public channels to discover and, while
 * searching, people from the directory. Its top bar opens the QR scanner, the hidden-chat vault
 * (behind the PIN), channels, saved notes, the account switcher and settings; the button at the
 * bottom starts a new conversation. While a chat is selected the pane shows that conversation.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.R
import com.example.core.SecurityPrivacyManager
import com.example.core.findActivity
import com.example.data.model.ChatFolder
import com.example.data.model.ChatRoom
import com.example.data.model.ChatType
import com.example.data.model.UiState
import com.example.ui.components.DlAvatar
import com.example.ui.components.DlCard
import com.example.ui.components.DlEmptyState
import com.example.ui.components.DlErrorState
import com.example.ui.components.DlListRow
import com.example.ui.components.DlLoadingState
import com.example.ui.components.DlSearchField
import com.example.ui.components.DlStatusPill
import com.example.ui.components.DlTextField
import com.example.ui.components.DlTopBar
import com.example.ui.components.QrScannerDialog
import com.example.ui.components.localizedTitle
import com.example.ui.theme.DlSpacing
import com.example.ui.theme.LocalDlTokens
import com.example.ui.viewmodel.DlChatViewModel

/**
 * The pane shown in place of the chat list, held in the remembered `pane` state. Each sub-screen's
 * back, dismiss or create callback sets it back to PANE_LIST, and only one pane shows at a time.
 */
private const val PANE_LIST = 0
private const val PANE_NEW_CHAT = 1
private const val PANE_CHANNELS = 2
private const val PANE_NOTES = 3

/** Folder filters offered besides a custom folder (which lists only the chats it includes). */
private val folderFilterTypes = listOf("ALL", "UNREAD", "DIRECT", "GROUP", "CHANNEL", "ARCHIVED")

/**
 * Composes in a fixed order. It reads every view-model flow and derives plain lists from them. It
 * shows the open conversation or a sub-pane and returns early. Otherwise it builds the filtered
 * chat list, the discovery sections and the floating button, and then overlays whichever dialogs
 * are flagged. Because of the early returns, no dialog is composed while a conversation or
 * sub-pane is showing.
 */
@Composable
fun ChatsListPane(
    viewModel: DlChatViewModel,
    onOpenSettings: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Needed outside composition: the PIN check reads it, and the account switch looks up the
    // activity through it.
    val context = LocalContext.current
    val myUid = viewModel.currentUserId
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED. Each flow
    // is turned into a delegated state, so any new emission recomposes the whole pane.
    val chatsState by viewModel.myChatsState.collectAsStateWithLifecycle()
    val publicState by viewModel.publicChannelsState.collectAsStateWithLifecycle()
    val foldersState by viewModel.foldersState.collectAsStateWithLifecycle()
    val usersState by viewModel.discoverableUsersState.collectAsStateWithLifecycle()
    val draftsState by viewModel.v3.chatDraftsState.collectAsStateWithLifecycle()
    val privateState by viewModel.v3.privateChatSettingsState.collectAsStateWithLifecycle()
    // Decides which of three dialogs the vault flag opens: the unlocked vault sheet, the PIN
    // prompt, or PIN setup.
    val hiddenUnlocked by viewModel.v3.hiddenUnlocked.collectAsStateWithLifecycle()
    val localAccounts by viewModel.v3.localAccounts.collectAsStateWithLifecycle()
    val sessionsState by viewModel.v3.accountSessionsState.collectAsStateWithLifecycle()
    // Both the selected id and the resolved chat must be present before the conversation replaces
    // the list; see the check below.
    val selectedChatId by viewModel.selectedChatId.collectAsStateWithLifecycle()
    val activeChat by viewModel.activeChat.collectAsStateWithLifecycle()
    val aiSearchResult by viewModel.aiSearchResult.collectAsStateWithLifecycle()

    // Plain `remember`, not `rememberSaveable`, so these flags and the query reset when the pane
    // leaves composition or the activity is recreated.
    var pane by remember { mutableStateOf(PANE_LIST) }
    var showQrScanner by remember { mutableStateOf(false) }
    var showVaultPin by remember { mutableStateOf(false) }
    var showAccounts by remember { mutableStateOf(false) }
    var showFolderDialog by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }
    // Null means the "All" chip. An id that no longer matches any folder, for example after
    // deletion elsewhere, also acts as "All", because the folder lookup below then yields null.
    var selectedFolderId by remember { mutableStateOf<String?>(null) }

    // Any state other than Success gives an empty list here. The LazyColumn tells loading and
    // error apart by checking `chatsState` itself, not this list.
    val allChats = (chatsState as? UiState.Success)?.data.orEmpty()
    val publicChannels = (publicState as? UiState.Success)?.data.orEmpty()
    // associateBy keeps the last setting when two share a chatId, so each chat has at most one
    // private setting in the map.
    val privateSettings = (privateState as? UiState.Success)?.data.orEmpty().associateBy { it.chatId }
    // Blank drafts are dropped before mapping. A draft of only spaces therefore never shows the
    // draft line, and the row falls back to the last message.
    val drafts = (draftsState as? UiState.Success)?.data.orEmpty()
        .filter { it.draftText.isNotBlank() }
        .associate { it.chatId to it.draftText }
    val folders = (foldersState as? UiState.Success)?.data.orEmpty()
    // Ids of chats marked hidden. They are removed from the list, from the AI search input and
    // from the folder dialog, but still count in the header stats and the vault sheet.
    val hiddenIds = privateSettings.values.filter { it.hidden }.map { it.chatId }.toSet()

    // Looks the id up first among my chats, then among public channels, and counts a view only
    // when one is found. It then selects the chat and resets the pane to the list, so that closing
    // the conversation lands on the list rather than on the channels screen.
    val openChannel: (String) -> Unit = { chatId ->
        (allChats + publicChannels).firstOrNull { it.id == chatId }?.let { viewModel.v3.incrementChannelView(it) }
        viewModel.selectChat(chatId)
        pane = PANE_LIST
    }

    // Copied to a local val because a delegated property can't be smart-cast after the null check.
    val chat = activeChat
    // Both values are required. A selected id whose chat hasn't resolved yet keeps the list on
    // screen. The return skips the sub-panes, the list and all dialogs.
    if (chat != null && selectedChatId != null) {
        // Back only clears the selection. The next composition falls through to whatever `pane`
        // holds, normally the list.
        ConversationScreen(viewModel = viewModel, chat = chat, onBack = { viewModel.selectChat(null) }, modifier = modifier)
        return
    }

    // No else branch: PANE_LIST, or any other value, falls through to the chat list below.
    when (pane) {
        PANE_NEW_CHAT -> {
            NewConversationSheet(viewModel = viewModel, onDismiss = { pane = PANE_LIST }, modifier = modifier)
            return
        }
        // The channels screen gets the raw UiState values, not the unwrapped lists, so it can show
        // its own loading and error states.
        PANE_CHANNELS -> {
            Column(modifier = modifier.fillMaxSize()) {
                DlTopBar(title = stringResource(R.string.channels_title), onBack = { pane = PANE_LIST })
                ChannelsScreen(
                    myUid = myUid,
                    myChatsState = chatsState,
                    publicChannelsState = publicState,
                    onOpenChannel = openChannel,
                    onJoinChannel = viewModel::joinChannel,
                    onCreateChannel = { title, description, handle, isPublic ->
                        viewModel.createGroupOrChannel("CHANNEL", title, description.orEmpty(), emptyList(), isPublic, handle, true)
                        pane = PANE_LIST
                    }
                )
            }
            // Returning here keeps the chat list from also being composed under the channels
            // screen.
            return
        }
        PANE_NOTES -> {
            SavedNotesScreen(viewModel = viewModel, onBack = { pane = PANE_LIST }, modifier = modifier)
            return
        }
    }

    // Resolves the selected folder from the live folder list, so a deleted folder resolves to null
    // and shows all chats.
    val folder = folders.firstOrNull { it.id == selectedFolderId }
    // Three filters in order: hidden chats out, then the folder rule, then the trimmed query,
    // matched case-insensitively against the resolved title or the last message text. Example:
    // query " ana " keeps a chat titled "Anastasia" and one whose last message reads "call Ana".
    val visibleChats = allChats
        .filter { it.id !in hiddenIds }
        .filter { folder == null || folderShowsChat(folder, it, myUid) }
        .filter { query.isBlank() || it.resolveTitle(myUid).contains(query.trim(), true) || it.lastMessageText.contains(query.trim(), true) }
    val myChatIds = allChats.map { it.id }.toSet()
    // Unlike the directory, public channels show even with an empty query. With a query they match
    // on title or handle, ignoring case.
    val discoverChannels = publicChannels
        .filter { it.id !in myChatIds }
        .filter { query.isBlank() || it.title.contains(query.trim(), true) || it.channelHandle.orEmpty().contains(query.trim(), true) }
    // The directory is searched only while the query is non-blank, and my own user is left out.
    // The filter chain binds to the else branch, so a blank query always gives an empty list.
    val directoryUsers = if (query.isBlank()) emptyList() else (usersState as? UiState.Success)?.data.orEmpty()
        .filter { it.userId != myUid }
        .filter { it.displayName.contains(query.trim(), true) || it.username.contains(query.trim(), true) }
    // Counts chats that have unread messages, not messages. Hidden chats are included. Three chats
    // with any unread give 3, whatever their counts.
    val unreadTotal = allChats.count { it.hasUnreadFor(myUid) }
    // Row renderer built once per composition from the visible chats, the current selection, the
    // drafts and the private settings. The LazyColumn invokes it for each index.
    val rowContent = ChatRowItemContent(visibleChats, myUid, selectedChatId ?: "", drafts, privateSettings, viewModel::selectChat)

    Box(modifier = modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize()) {
            DlTopBar(
                title = stringResource(R.string.chats_title),
                subtitle = stringResource(R.string.chats_subtitle_stats, allChats.size, unreadTotal),
                actions = {
                    IconButton(
                        onClick = { showQrScanner = true },
                        modifier = Modifier.testTag("chats_qr_button"),
                        content = ComposableSingletonsChatsListPaneKt.QrScannerIcon
                    )
                    IconButton(
                        onClick = { showVaultPin = true },
                        modifier = Modifier.testTag("chats_vault_button"),
                        content = ComposableSingletonsChatsListPaneKt.HiddenVaultIcon
                    )
                    IconButton(
                        onClick = onOpenSettings,
                        modifier = Modifier.testTag("chats_settings_button"),
                        content = ComposableSingletonsChatsListPaneKt.SettingsIcon
                    )
                }
            )
            // Shortcut chips scroll sideways instead of wrapping, so adding a chip never pushes
            // the search row down.
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = DlSpacing.base),
                horizontalArrangement = Arrangement.spacedBy(DlSpacing.sm)
            ) {
                AssistChip(
                    onClick = { pane = PANE_CHANNELS },
                    label = ComposableSingletonsChatsListPaneKt.ChannelsLabel,
                    leadingIcon = ComposableSingletonsChatsListPaneKt.CampaignIcon,
                    modifier = Modifier.testTag("chats_channels_button")
                )
                AssistChip(
                    onClick = { pane = PANE_NOTES },
                    label = ComposableSingletonsChatsListPaneKt.VaultLabel,
                    leadingIcon = ComposableSingletonsChatsListPaneKt.BookmarkIcon,
                    modifier = Modifier.testTag("chats_saved_notes_button")
                )
                AssistChip(
                    onClick = { showAccounts = true },
                    label = { Text(stringResource(R.string.shell_account_switcher_cd)) },
                    leadingIcon = ComposableSingletonsChatsListPaneKt.SwitchAccountIcon,
                    modifier = Modifier.testTag("chats_account_switcher_button")
                )
            }
            Row(
                modifier = Modifier.padding(horizontal = DlSpacing.base, vertical = DlSpacing.xs),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Each keystroke updates `query`, which recomposes the pane and reruns the list,
                // channel and directory filters.
                DlSearchField(
                    value = query,
                    onValueChange = { query = it },
                    placeholder = stringResource(R.string.chats_search_placeholder),
                    modifier = Modifier.weight(1f).testTag("chats_search_input")
                )
                // The AI search gets the current query and every non-hidden chat, regardless of
                // the selected folder, so hidden chats' previews are never passed to it.
                IconButton(
                    onClick = { viewModel.aiSearchAssist(query, allChats.filter { it.id !in hiddenIds }) },
                    modifier = Modifier.testTag("chats_ai_search_button")
                ) {
                    Icon(Icons.Filled.AutoAwesome, contentDescription = stringResource(R.string.chats_ask_ai_cd))
                }
            }
            // The card stays while the view model holds a result. It goes away only when the
            // result is cleared.
            aiSearchResult?.let { result ->
                DlCard(modifier = Modifier.fillMaxWidth().padding(horizontal = DlSpacing.base)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            stringResource(R.string.chats_ai_search_label),
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.labelLarge
                        )
                        IconButton(onClick = viewModel::clearAiSearch, content = ComposableSingletonsChatsListPaneKt.ClearAiSearchIcon)
                    }
                    Text(result, modifier = Modifier.testTag("chats_ai_search_result"), style = MaterialTheme.typography.bodySmall)
                }
            }
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = DlSpacing.base),
                horizontalArrangement = Arrangement.spacedBy(DlSpacing.sm),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Selected whenever the folder lookup is null, which covers both "no folder
                // chosen" and a stale id.
                FilterChip(
                    selected = folder == null,
                    onClick = { selectedFolderId = null },
                    label = { Text(stringResource(R.string.chats_folder_all)) }
                )
                // One chip per folder, in the order the folder state lists them. Tapping an
                // already selected folder chip keeps it selected.
                folders.forEach { f ->
                    FilterChip(
                        selected = f.id == selectedFolderId,
                        onClick = { selectedFolderId = f.id },
                        label = { Text(f.name) },
                        leadingIcon = ComposableSingletonsChatsListPaneKt.FolderIcon
                    )
                }
                // The delete button appears only for an existing selected folder. The selection is
                // cleared in the same click so the deleted id doesn't linger.
                if (folder != null) {
                    IconButton(onClick = {
                        viewModel.deleteFolder(folder.id)
                        selectedFolderId = null
                    }) {
                        Icon(Icons.Filled.Delete, contentDescription = stringResource(R.string.chats_delete_folder_cd))
                    }
                }
                IconButton(
                    onClick = { showFolderDialog = true },
                    modifier = Modifier.testTag("chats_new_folder_button"),
                    content = ComposableSingletonsChatsListPaneKt.NewFolderIcon
                )
            }
            // The banner appears only when at least one chat is hidden. Its button sets the same
            // flag as the top-bar vault icon.
            if (hiddenIds.isNotEmpty()) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = DlSpacing.base),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    DlStatusPill(text = stringResource(R.string.chats_badge_hidden))
                    Spacer(Modifier.width(DlSpacing.sm))
                    Text(
                        stringResource(R.string.chats_vault_banner),
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodySmall
                    )
                    TextButton(onClick = { showVaultPin = true }) { Text(stringResource(R.string.chats_vault_open)) }
                }
            }
            LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth()) {
                // Adds at most one status item. Chat rows follow in every case, but while loading
                // or on error the chat list is empty, so only the status item and any discovery
                // sections appear.
                when {
                    chatsState is UiState.Loading -> item { DlLoadingState(label = stringResource(R.string.chats_loading)) }
                    chatsState is UiState.Error -> item {
                        DlErrorState(title = stringResource(R.string.chats_error_title), message = (chatsState as UiState.Error).message)
                    }
                    // Reached only when the state is neither Loading nor Error and there are no
                    // chats at all. When every chat is hidden or filtered out, allChats is not
                    // empty, so this empty state doesn't show.
                    allChats.isEmpty() -> item {
                        DlEmptyState(
                            icon = Icons.AutoMirrored.Filled.Chat,
                            title = stringResource(R.string.chats_empty_title),
                            subtitle = stringResource(R.string.chats_empty_subtitle),
                            actionLabel = stringResource(R.string.chats_empty_cta),
                            onAction = { pane = PANE_NEW_CHAT }
                        )
                    }
                }
                // Rows are keyed by chat id, falling back to the index when no key comes back.
                // Stable keys keep a row's state with its chat when the order changes.
                items(
                    count = visibleChats.size,
                    key = ChatItemKey({ (it as ChatRoom).id }, visibleChats).let { k -> { index: Int -> k(index) ?: index } },
                    contentType = ChatItemContentType(ChatItemsNullKey, visibleChats)
                ) { index -> rowContent.invoke(this, index) }
                // The header and rows appear only while a non-blank query matches someone. Tapping
                // a row opens a direct chat with that user.
                if (directoryUsers.isNotEmpty()) {
                    item(content = ComposableSingletonsChatsListPaneKt.DirectoryHeaderItem)
                    items(directoryUsers.size) { index ->
                        val user = directoryUsers[index]
                        DlListRow(
                            title = user.displayName,
                            subtitle = "@${user.username}",
                            onClick = OpenDirectChatAction(viewModel::openDirectChat, user),
                            leading = { DlAvatar(name = user.displayName, accent = user.avatarColor) }
                        )
                    }
                }
                // Each public channel row has two actions. Tapping the row opens the channel
                // through openChannel, counting a view, and the trailing button joins it.
                if (discoverChannels.isNotEmpty()) {
                    item(content = ComposableSingletonsChatsListPaneKt.PublicChannelsHeaderItem)
                    items(discoverChannels.size) { index ->
                        val channel = discoverChannels[index]
                        DlListRow(
                            title = channel.title,
                            subtitle = stringResource(R.string.chats_subscribers_count, channel.memberUids.size),
                            onClick = SelectChannelAction(openChannel, channel),
                            trailing = {
                                Button(
                                    onClick = JoinChannelAction(viewModel::joinChannel, channel),
                                    content = ComposableSingletonsChatsListPaneKt.JoinButtonContent
                                )
                            }
                        )
                    }
                    // Leads to the full channels pane, where creating a channel is also possible.
                    item {
                        TextButton(onClick = { pane = PANE_CHANNELS }, modifier = Modifier.padding(horizontal = DlSpacing.sm)) {
                            Text(stringResource(R.string.chats_discover_view_all))
                        }
                    }
                }
                // Bottom padding so the floating button doesn't cover the last row.
                item { Spacer(Modifier.height(88.dp)) }
            }
        }
        // Drawn after the Column inside the Box, so it sits on top of the list at the bottom end.
        FloatingActionButton(
            onClick = { pane = PANE_NEW_CHAT },
            modifier = Modifier.align(Alignment.BottomEnd).padding(DlSpacing.base).testTag("chats_new_chat_fab"),
            content = ComposableSingletonsChatsListPaneKt.NewChatFabIcon
        )
    }

    // The raw scanned text goes to confirmScannedPairingQr. Its callback selects the returned
    // chat, and the next composition then shows that conversation.
    if (showQrScanner) {
        QrScannerDialog(
            onDismiss = { showQrScanner = false },
            onQrScanned = { raw ->
                viewModel.v3.confirmScannedPairingQr(raw) { chatId, _ -> viewModel.selectChat(chatId) }
            }
        )
    }
    // Three cases: an unlocked vault shows the hidden chats, a stored PIN asks for it, and
    // otherwise a new PIN must be set first.
    if (showVaultPin) {
        // Closing the sheet relocks the vault. Reopening it therefore asks for the PIN again.
        if (hiddenUnlocked) {
            HiddenChatsVaultSheet(
                myUid = myUid,
                chats = allChats,
                privateSettings = privateSettings,
                onOpenChat = viewModel::selectChat,
                onUnhideChat = { setting -> viewModel.v3.toggleChatHidden(setting.chatId, setting.hidden, setting.locked) },
                onDismiss = {
                    showVaultPin = false
                    viewModel.v3.setHiddenVaultUnlocked(false)
                }
            )
        } else if (SecurityPrivacyManager.hasPinSet(context, myUid)) {
            // A correct PIN only flips hiddenUnlocked. `showVaultPin` stays true, so the next
            // composition swaps this dialog for the vault sheet.
            VaultPinDialog(
                uid = myUid,
                onUnlocked = { viewModel.v3.setHiddenVaultUnlocked(true) },
                onDismiss = { showVaultPin = false }
            )
        } else {
            // The new PIN opens the vault at once; cancelling leaves it shut.
            PinSetupDialog(
                uid = myUid,
                isUpdate = false,
                onDismiss = { if (!viewModel.v3.hiddenUnlocked.value) showVaultPin = false },
                onPinSaved = { viewModel.v3.setHiddenVaultUnlocked(true) },
                onPinCleared = { showVaultPin = false }
            )
        }
    }
    // The sheet closes before the interactive switch starts. If no activity can be found from the
    // context, nothing else happens.
    if (showAccounts) {
        MultiAccountSwitcherSheet(
            currentUid = myUid,
            localAccounts = localAccounts,
            remoteSessions = (sessionsState as? UiState.Success)?.data.orEmpty(),
            onAddOrSwitchAccount = {
                showAccounts = false
                context.findActivity()?.let { viewModel.v3.switchAccountInteractive(it) }
            },
            onRemoveLocalSlot = viewModel.v3::removeLocalAccountSlot,
            onDismiss = { showAccounts = false }
        )
    }
    // Only non-hidden chats can be ticked. The dialog closes once the folder is handed to the view
    // model.
    if (showFolderDialog) {
        FolderDialog(
            myUid = myUid,
            chats = allChats.filter { it.id !in hiddenIds },
            onCreate = { name, filterType, includeIds, excludeIds ->
                viewModel.createFolder(name, filterType, includeIds, excludeIds)
                showFolderDialog = false
            },
            onDismiss = { showFolderDialog = false }
        )
    }
}

/** Whether a folder lists the chat: a custom folder its included chats, the others their kind of chat minus the excluded. */
private fun folderShowsChat(folder: ChatFolder, chat: ChatRoom, myUid: String): Boolean {
    // A custom folder shows only its included chats and ignores the exclude list. Example: a chat
    // in both lists still shows.
    if (folder.filterType == "CUSTOM") return chat.id in folder.includeChatIds
    // For every other kind, an excluded chat never shows, whatever the kind's own rule says.
    if (chat.id in folder.excludeChatIds) return false
    // The kind names must equal the ChatType constant names exactly, or no chat matches. "ALL" and
    // any unknown kind show every chat that isn't excluded.
    return when (folder.filterType) {
        "UNREAD" -> chat.hasUnreadFor(myUid)
        "DIRECT", "GROUP", "CHANNEL" -> ChatType.fromRaw(chat.type).name == folder.filterType
        "ARCHIVED" -> myUid in chat.archivedUids
        else -> true
    }
}

/**
 * One chat of the list: avatar, title with its pinned, muted and locked marks, and a line that
 * shows who is typing, else the draft, else the last message; the unread count at the end.
 */
@Composable
internal fun ChatRowItem(
    room: ChatRoom,
    myUid: String,
    selected: Boolean,
    draft: String?,
    locked: Boolean,
    onClick: () -> Unit,
) {
    // Renders one row from the room and the per-user values the caller passes; it holds no state
    // of its own.
    val tokens = LocalDlTokens.current
    val typing = room.typingUids.filter { it != myUid }
    // The first matching case wins: typing beats a draft, and a draft beats the last message. With
    // two others typing and a draft present, the line shows the two-typing text.
    val subtitle = when {
        // A typer with no entry in participantNames is shown with the generic "someone" text.
        typing.size == 1 -> stringResource(
            R.string.chats_typing_single,
            room.participantNames[typing.first()] ?: stringResource(R.string.common_someone)
        )
        typing.size > 1 -> stringResource(R.string.chats_typing_multi, typing.size)
        !draft.isNullOrBlank() -> stringResource(R.string.chats_draft_prefix, draft)
        room.lastMessageText.isNotBlank() -> room.lastMessageText
        else -> stringResource(R.string.chats_no_messages_yet)
    }
    // A missing unread entry for me counts as zero, so the badge is skipped.
    val unread = room.unreadCounts[myUid] ?: 0L
    val title = room.localizedTitle(myUid)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (selected) MaterialTheme.colorScheme.primary.copy(alpha = 0.08f) else MaterialTheme.colorScheme.surface)
            .clickable(onClick = onClick)
            .padding(horizontal = DlSpacing.base, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The fallback accent applies when the room has no color of its own.
        DlAvatar(name = title, accent = room.accentColorHex ?: "#00E5FF")
        Spacer(Modifier.width(DlSpacing.md))
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // fill = false lets the title shrink to its text and ellipsize. The marks then sit
                // right after it instead of at the far end.
                Text(
                    title,
                    color = tokens.textPrimary,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f, fill = false)
                )
                // The pin mark reflects a pinned message in the room, not a pinned chat.
                if (room.pinnedMessageId != null) {
                    Icon(Icons.Filled.PushPin, stringResource(R.string.chats_pin_cd), Modifier.size(14.dp), tint = tokens.textSecondary)
                }
                // Muting is per user: only a room that lists me as muted shows the mark.
                if (myUid in room.mutedUids) {
                    Icon(Icons.AutoMirrored.Filled.VolumeOff, stringResource(R.string.chats_mute_cd), Modifier.size(14.dp), tint = tokens.textSecondary)
                }
                // The lock icon has no content description because the text label next to it
                // already says "locked".
                if (locked) {
                    Spacer(Modifier.width(DlSpacing.xs))
                    Icon(Icons.Filled.Lock, contentDescription = null, modifier = Modifier.size(14.dp), tint = tokens.textSecondary)
                    Text(stringResource(R.string.chats_badge_locked), style = MaterialTheme.typography.labelSmall, color = tokens.textSecondary)
                }
            }
            // The line is tinted primary when it shows typing or a draft, and secondary for the
            // last message.
            Text(
                subtitle,
                color = if (typing.isNotEmpty() || !draft.isNullOrBlank()) MaterialTheme.colorScheme.primary else tokens.textSecondary,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        // The badge is drawn only for a positive count, showing the raw number.
        if (unread > 0) {
            Box(
                modifier = Modifier.background(tokens.badgeUnread, CircleShape).padding(horizontal = 6.dp, vertical = 2.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(unread.toString(), color = tokens.onBadgeUnread, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

/** Tapping a chat's row in the folder dialog flips it in the list the folder's kind uses. */
internal fun createFolderRowClick(
    isInc: Boolean,
    includeIds: SnapshotStateList<String>,
    room: ChatRoom,
    isExc: Boolean,
    excludeIds: SnapshotStateList<String>,
    filterType: MutableState<String>,
): () -> Unit = {
    if (filterType.value == "CUSTOM") {
        // `isInc` and `isExc` are the membership flags captured when this lambda was built, not
        // read at click time. The choice of list is read from `filterType` when clicked. Example:
        // under CUSTOM with `isInc` false, a tap adds the room id to the include list.
        if (isInc) includeIds.remove(room.id) else includeIds.add(room.id)
    } else {
        // For non-custom kinds the same tap flips the chat in the exclude list.
        if (isExc) excludeIds.remove(room.id) else excludeIds.add(room.id)
    }
}

/** The checkbox of a chat's row in the folder dialog: checked puts it in the list the folder's kind uses. */
internal fun createFolderCheckChange(
    includeIds: SnapshotStateList<String>,
    room: ChatRoom,
    excludeIds: SnapshotStateList<String>,
    filterType: MutableState<String>,
): (Boolean) -> Unit = { checked ->
    val ids = if (filterType.value == "CUSTOM") includeIds else excludeIds
    if (checked) {
        // Adds only when absent, so repeated checks never duplicate an id.
        if (room.id !in ids) ids.add(room.id)
    } else {
        // Unchecking removes the id from whichever list the current kind uses.
        ids.remove(room.id)
    }
}

/** New folder: a name, what it shows, and the chats it includes (custom) or leaves out (the others). */
@Composable
private fun FolderDialog(
    myUid: String,
    chats: List<ChatRoom>,
    onCreate: (String, String, List<String>, List<String>) -> Unit,
    onDismiss: () -> Unit,
) {
    // Dialog state lives only in this composition, so cancelling and reopening starts empty.
    var name by remember { mutableStateOf("") }
    // Passed as a MutableState object, not as a value, so the row helpers read the kind current at
    // click time.
    val filterType = remember { mutableStateOf("CUSTOM") }
    val includeIds = remember { mutableStateListOf<String>() }
    val excludeIds = remember { mutableStateListOf<String>() }
    // Row renderer for the selectable chat list, sharing both id lists and the kind with the click
    // and check helpers.
    val rowContent = ChatsListPaneItemContent(chats, includeIds, excludeIds, filterType, myUid)
    // getValue throws for a missing key. Every entry of folderFilterTypes has a label here, so
    // adding a kind there needs a label here as well.
    val filterLabels = mapOf(
        "ALL" to stringResource(R.string.chats_folder_all),
        "UNREAD" to stringResource(R.string.chats_folder_unread),
        "DIRECT" to stringResource(R.string.chats_folder_direct),
        "GROUP" to stringResource(R.string.chats_folder_group),
        "CHANNEL" to stringResource(R.string.chats_folder_channel),
        "ARCHIVED" to stringResource(R.string.chats_folder_archived)
    )
    // Create hands over both id lists whatever the kind. Ticks made under another kind stay in
    // their list after the kind changes.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = ComposableSingletonsChatsListPaneKt.FolderDialogTitle,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(DlSpacing.sm)) {
                DlTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = stringResource(R.string.folder_name_label),
                    modifier = Modifier.testTag("folder_name_input")
                )
                Text(stringResource(R.string.folder_filter_label), style = MaterialTheme.typography.labelLarge)
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(DlSpacing.xs)
                ) {
                    // No chip chosen means a custom folder of the ticked chats.
                    folderFilterTypes.forEach { type ->
                        FilterChip(
                            selected = filterType.value == type,
                            onClick = { filterType.value = if (filterType.value == type) "CUSTOM" else type },
                            label = { Text(filterLabels.getValue(type)) }
                        )
                    }
                }
                // The list has a fixed 220dp height and scrolls inside it.
                LazyColumn(modifier = Modifier.height(220.dp)) {
                    // Keyed by chat id like the main list, so a ticked row keeps its state when
                    // chats reorder.
                    items(
                        count = chats.size,
                        key = ChatItemKeyAt({ (it as ChatRoom).id }, chats).let { k -> { index: Int -> k(index) ?: index } },
                        contentType = ChatItemContentTypeAt(ChatItemsNullKey, chats)
                    ) { index -> rowContent(this, index) }
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { onCreate(name, filterType.value, includeIds.toList(), excludeIds.toList()) },
                modifier = Modifier.testTag("folder_create_button"),
                content = ComposableSingletonsChatsListPaneKt.CreateFolderButtonContent
            )
        },
        dismissButton = {
            TextButton(onClick = onDismiss, content = ComposableSingletonsChatsListPaneKt.CancelButtonContent)
        }
    )
}

/** The PIN asked before the hidden-chat vault opens; a wrong PIN keeps it shut. */
@Composable
private fun VaultPinDialog(uid: String, onUnlocked: () -> Unit, onDismiss: () -> Unit) {
    // Used only for the PIN check in the click handler.
    val context = LocalContext.current
    // Input keeps digits only, capped at 8. Typing "12a34567890" leaves "12345678".
    var pin by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    // Read during composition because stringResource can't be called inside onClick.
    val wrongPin = stringResource(R.string.lock_wrong_pin)
    // A wrong PIN sets the error text and leaves the dialog open. A correct one calls onUnlocked
    // and leaves closing to the caller.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.vault_title)) },
        text = {
            DlTextField(
                value = pin,
                onValueChange = { pin = it.filter(Char::isDigit).take(8) },
                label = stringResource(R.string.lock_pin_label),
                modifier = Modifier.testTag("vault_pin_input"),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                visualTransformation = PasswordVisualTransformation(),
                supportingText = error
            )
        },
        confirmButton = {
            TextButton(
                onClick = {
                    if (SecurityPrivacyManager.verifyPin(context, uid, pin)) onUnlocked() else error = wrongPin
                },
                modifier = Modifier.testTag("vault_unlock_button")
            ) { Text(stringResource(R.string.lock_unlock_pin_btn)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.common_cancel)) } }
    )
}
