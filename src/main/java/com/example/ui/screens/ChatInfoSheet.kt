/*
 * The chat info sheet opened from the conversation: who is in the chat and what they may do (members,
 * join requests, invite link and QR, permissions, slow mode, anti-spam, topics), the timer, the
 * colour, the viewer's own mute/archive/hide/lock, export, block, report, the safety number of a
 * direct chat, the chat's photos and files, a channel's stats, and the topics and events dialogs.
 * Every change goes through the view model; the sheet shows the chat as the view model reports it.
 */
package com.example.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.core.CryptoIdentityHelper
import com.example.core.QrCodeUtils
import com.example.data.model.ChatRoom
import com.example.data.model.ChatType
import com.example.data.model.UiState
import com.example.data.model.UserProfile
import com.example.ui.components.DlSecondaryButton
import com.example.ui.components.DlSectionHeader
import com.example.ui.components.DlStatusPill
import com.example.ui.components.QrDisplayDialog
import com.example.ui.theme.LocalDlTokens
import com.example.ui.viewmodel.DlChatViewModel

/**
 * Collects many view-model flows, then works from live, the freshest copy of this chat. Six flags
 * are kept locally: four of them (QR, report, topics, events) hide the sheet and show a dialog at
 * the end, while add-member and files only switch content inside the sheet. Two document launchers
 * handle export.
 */
@OptIn(ExperimentalMaterial3Api::class, androidx.compose.foundation.layout.ExperimentalLayoutApi::class)
@Composable
fun ChatInfoSheet(viewModel: DlChatViewModel, chat: ChatRoom, onDismiss: () -> Unit) {
    val tokens = LocalDlTokens.current
    val context = LocalContext.current
    // The viewer's id drives the admin check, the choice of the other person in a direct chat, and
    // the viewer's own mute and archive flags.
    val myUid = viewModel.currentUserId
    // The open conversation's chat as the view model last read it, so changes show at once.
    val live = viewModel.activeChat.collectAsState().value?.takeIf { it.id == chat.id } ?: chat
    // This and the following states read as empty lists, or null, until their UiState is Success.
    val users = (viewModel.discoverableUsersState.collectAsState().value as? UiState.Success)?.data.orEmpty()
    val me = (viewModel.myProfileState.collectAsState().value as? UiState.Success)?.data
    val contacts = (viewModel.contactsState.collectAsState().value as? UiState.Success)?.data.orEmpty()
    val messages = (viewModel.activeMessagesState.collectAsState().value as? UiState.Success)?.data.orEmpty()
    // Takes the first private setting for this chat. When there is none, hidden and locked read as
    // false below.
    val privateSetting = (viewModel.v3.privateChatSettingsState.collectAsState().value as? UiState.Success)?.data
        ?.firstOrNull { it.chatId == live.id }
    val topics = (viewModel.v3.activeTopicsState.collectAsState().value as? UiState.Success)?.data.orEmpty()
    val events = (viewModel.v3.activeEventsState.collectAsState().value as? UiState.Success)?.data.orEmpty()
    val selectedTopic by viewModel.v3.activeTopicId.collectAsState()
    val type = ChatType.fromRaw(live.type)
    // Admin status gates the add-member button (together with allowInvites), the join requests,
    // invite rotation and revocation, and all group rule switches.
    val isAdmin = myUid in live.adminUids
    // Only a direct chat has a peer: the first member who is not the viewer. If no such member
    // exists, peerUid is null and every peer section is hidden.
    val peerUid = if (type == ChatType.DIRECT) live.memberUids.firstOrNull { it != myUid } else null
    // Prefers the discoverable user record. Otherwise it builds a minimal profile named from
    // participantNames or from the first 8 characters of the uid, for example "a1b2c3d4" from
    // "a1b2c3d4e5f6".
    val peer = peerUid?.let { uid -> users.firstOrNull { it.userId == uid } ?: UserProfile(userId = uid, displayName = live.participantNames[uid] ?: uid.take(8)) }
    // Null when the peer is not a contact, so favourite and blocked then read as false.
    val peerContact = peerUid?.let { uid -> contacts.firstOrNull { it.contactUid == uid } }

    // Kept as a MutableState holder rather than a delegated var, because the holder itself is
    // handed to ChatInfoSheetMemberItem below.
    val showAddMember = remember { mutableStateOf(false) }
    var showQr by remember { mutableStateOf(false) }
    var showReport by remember { mutableStateOf(false) }
    var showTopics by remember { mutableStateOf(false) }
    var showEvents by remember { mutableStateOf(false) }
    var showFiles by remember { mutableStateOf(false) }
    // A null uri means the picker was cancelled, and nothing is exported. Otherwise the messages
    // loaded right now are written with the format "JSON".
    val exportJson = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        if (uri != null) viewModel.v3.exportSingleChat(context, uri, live, messages, "JSON")
    }
    // Same as the JSON export, but with the text/plain type and the format "TXT".
    val exportText = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/plain")) { uri ->
        if (uri != null) viewModel.v3.exportSingleChat(context, uri, live, messages, "TXT")
    }

    // A dialog opened from the sheet takes its place until it closes.
    if (!showQr && !showReport && !showTopics && !showEvents) ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 8.dp)
                .testTag("chat_info_sheet"),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    // The title comes from resolveTitle with the viewer's id.
                    Text(live.resolveTitle(myUid), style = MaterialTheme.typography.titleLarge, color = tokens.textPrimary)
                    // Chooses a subtitle for direct chats and for channels; every other type gets
                    // the group subtitle.
                    Text(
                        stringResource(
                            when (type) {
                                ChatType.DIRECT -> R.string.info_direct_sub
                                ChatType.CHANNEL -> R.string.info_channel_sub
                                else -> R.string.info_group_sub
                            }
                        ),
                        color = tokens.textSecondary
                    )
                }
                IconButton(onClick = onDismiss, modifier = Modifier.testTag("info_close"), content = ComposableSingletonsChatInfoSheetKt.CloseIcon)
            }
            // Encryption: a direct chat with E2EE, else a cloud chat; AI tools are off under E2EE.
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                // The pill and the title line both depend only on e2eeEnabled.
                DlStatusPill(text = stringResource(if (live.e2eeEnabled) R.string.info_pill_e2ee else R.string.info_pill_cloud))
                Text(stringResource(if (live.e2eeEnabled) R.string.info_e2ee_title else R.string.info_cloud_title), color = tokens.textPrimary)
            }
            if (live.e2eeEnabled) Text(stringResource(R.string.info_e2ee_ai_note), color = tokens.textSecondary)

            // The viewer's own flags for this chat.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Muted and archived are per-viewer: the viewer's uid is checked against the
                // chat's lists.
                val muted = myUid in live.mutedUids
                val archived = myUid in live.archivedUids
                val hidden = privateSetting?.hidden == true
                val locked = privateSetting?.locked == true
                // The mute and archive toggles pass the whole chat, and the view model works out
                // the new state. Each chip shows the new state only once live updates.
                FilterChip(selected = muted, onClick = { viewModel.toggleChatMute(live) }, modifier = Modifier.testTag("info_mute_chip"),
                    label = { Text(stringResource(if (muted) R.string.info_muted else R.string.info_mute)) }, leadingIcon = ComposableSingletonsChatInfoSheetKt.MutedIcon)
                FilterChip(selected = archived, onClick = { viewModel.toggleChatArchive(live) }, modifier = Modifier.testTag("info_archive_chip"),
                    label = { Text(stringResource(if (archived) R.string.info_archived else R.string.info_archive)) }, leadingIcon = ComposableSingletonsChatInfoSheetKt.ArchiveIcon)
                // The hide and lock toggles both receive the current hidden and locked values, so
                // each call sees the other flag too.
                FilterChip(selected = hidden, onClick = { viewModel.v3.toggleChatHidden(live.id, hidden, locked) }, modifier = Modifier.testTag("info_hide_chip"),
                    label = { Text(stringResource(if (hidden) R.string.info_hidden else R.string.info_hide_chat)) }, leadingIcon = ComposableSingletonsChatInfoSheetKt.HiddenIcon)
                FilterChip(selected = locked, onClick = { viewModel.v3.toggleChatLocked(live.id, hidden, locked) }, modifier = Modifier.testTag("info_lock_chip"),
                    label = { Text(stringResource(if (locked) R.string.info_locked else R.string.info_lock_chat)) }, leadingIcon = ComposableSingletonsChatInfoSheetKt.LockIcon)
                // The favourite chip appears only in a direct chat with a resolved peer. It passes
                // the contact record, which may be null.
                if (peer != null) {
                    FilterChip(selected = peerContact?.favorite == true, onClick = { viewModel.toggleContactFavorite(peer, peerContact) },
                        label = ComposableSingletonsChatInfoSheetKt.FavoriteLabel, leadingIcon = ComposableSingletonsChatInfoSheetKt.StarIcon)
                }
            }

            // A direct chat: safety number, block and report of the other person.
            if (peer != null) {
                DlSectionHeader(title = stringResource(R.string.info_safety_num))
                // The viewer's own fingerprint is empty until myProfileState is Success.
                val mine = me?.publicKeyFingerprint.orEmpty()
                val theirs = peer.publicKeyFingerprint
                // A shared safety number needs both fingerprints. If only the peer's is known, it
                // is shown as it is; if neither is known, "—" is shown.
                Text(
                    if (mine.isNotBlank() && theirs.isNotBlank()) CryptoIdentityHelper.computeSharedSafetyNumber(mine, theirs) else theirs.ifBlank { "—" },
                    modifier = Modifier.testTag("info_safety_number"), color = tokens.textPrimary
                )
                // Shows the viewer's own key, or "—" when it is blank.
                Text(stringResource(R.string.info_your_key) + ": " + mine.ifBlank { "—" }, color = tokens.textSecondary, style = MaterialTheme.typography.bodySmall)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The label follows the contact's blocked flag. The toggle receives the peer
                    // and the contact, which may be null.
                    DlSecondaryButton(
                        text = stringResource(if (peerContact?.blocked == true) R.string.info_unblock_user else R.string.info_block_user),
                        onClick = { viewModel.toggleBlockUser(peer, peerContact) }, modifier = Modifier.testTag("info_block")
                    )
                    // Setting showReport hides the sheet and opens ReportDialog at the end of this
                    // function.
                    TextButton(onClick = { showReport = true }, modifier = Modifier.testTag("info_report"), content = ComposableSingletonsChatInfoSheetKt.ReportUserButtonContent)
                }
            }

            if (type == ChatType.CHANNEL) {
                DlSectionHeader(title = stringResource(R.string.info_channel_stats))
                // Shows the channel's view count and then the subscriber string filled with the
                // member count, for example "👁 1200 · " followed by the text for 35.
                Text("👁 ${live.channelViewsCount} · " + stringResource(R.string.conv_subtitle_subscribers, live.memberUids.size),
                    modifier = Modifier.testTag("info_channel_stats"), color = tokens.textPrimary)
            }

            // Groups, channels and any other non-direct type get the member, invite, rules, topics
            // and events sections.
            if (type != ChatType.DIRECT) {
                // Members, with the admin's actions on each row (ParticipantItem).
                Row(verticalAlignment = Alignment.CenterVertically) {
                    DlSectionHeader(title = stringResource(R.string.info_members_title) + " (${live.memberUids.size})", modifier = Modifier.weight(1f))
                    // Shown to admins, or to anyone when the chat allows invites. Each tap opens
                    // or closes the candidate list.
                    if (isAdmin || live.allowInvites) {
                        TextButton(onClick = { showAddMember.value = !showAddMember.value }, modifier = Modifier.testTag("info_add_member"),
                            content = ComposableSingletonsChatInfoSheetKt.AddMemberButtonContent)
                    }
                }
                if (showAddMember.value) {
                    Text(stringResource(R.string.info_add_member_title), color = tokens.textPrimary)
                    // Candidates are discoverable users who are not yet members. Users for which
                    // SameUserPredicate(me) holds are removed, but only once the viewer's profile
                    // has loaded.
                    val candidates = users.filter { it.userId !in live.memberUids }.filterNot { me != null && SameUserPredicate(me)(it) }
                    // The empty notice is shown above a list that then has zero items.
                    if (candidates.isEmpty()) Text(stringResource(R.string.info_add_member_empty), color = tokens.textSecondary)
                    // Builds the row content from the candidates, the add callback and the
                    // showAddMember holder.
                    val memberItem = ChatInfoSheetMemberItem(candidates, { viewModel.addMemberToChat(live, it) }, showAddMember, tokens)
                    LazyColumn(modifier = Modifier.heightIn(max = 240.dp).testTag("info_add_member_list")) {
                        // Rows are keyed by userId. LazyColumn keys must be unique, so candidates
                        // must not repeat a user.
                        items(
                            count = candidates.size,
                            key = ChatInfoSheetItemKey({ (it as UserProfile).userId }, candidates),
                            contentType = ChatInfoSheetItemContentType(ChatInfoSheetNullKey, candidates),
                            itemContent = { index -> memberItem.invoke(this, index) }
                        )
                    }
                }
                // Built once per composition. Restrict, promote and remove each act on live, with
                // the member uid supplied by the row.
                val participantItem = ParticipantItem(
                    items = live.memberUids, chat = live, allUsers = users, isAdmin = isAdmin, myUid = myUid,
                    onToggleRestrictedUid = { viewModel.v3.updateGroupModeration(live, toggleRestrictedUid = it) },
                    onPromoteAdmin = { viewModel.promoteMemberAdmin(live, it) },
                    onRemoveMember = { viewModel.removeMemberFromChat(live, it) },
                    tokens = tokens
                )
                // Keyed by member uid, so memberUids must hold no duplicates. Each row sits in a
                // Box tagged with its uid for tests.
                LazyColumn(modifier = Modifier.heightIn(max = 320.dp).testTag("info_members")) {
                    items(
                        count = live.memberUids.size,
                        key = ChatInfoSheetItemKey({ it as String }, live.memberUids),
                        contentType = ChatInfoSheetItemContentType(ChatInfoSheetNullKey, live.memberUids),
                        itemContent = { index ->
                            val itemScope = this
                            Box(modifier = Modifier.testTag("info_member_" + live.memberUids[index])) { participantItem(itemScope, index) }
                        }
                    )
                }

                // Shown only to admins, and only while requests are pending.
                if (isAdmin && live.joinRequestUids.isNotEmpty()) {
                    DlSectionHeader(title = stringResource(R.string.info_join_requests))
                    // The callback passes the chat id, the user and whether the request is
                    // approved or rejected.
                    val applicantRow = ApplicantRowContent(live.joinRequestUids, users, tokens) { user, approve ->
                        viewModel.approveJoinRequest(live.id, user, approve)
                    }
                    LazyColumn(modifier = Modifier.heightIn(max = 200.dp).testTag("info_join_requests")) {
                        // Rows are keyed by the requester uid and drawn by invoking the row
                        // content with the item scope as receiver.
                        items(count = live.joinRequestUids.size, key = ChatInfoSheetItemKey({ it as String }, live.joinRequestUids)) { index ->
                            with(applicantRow) { invoke(index) }
                        }
                    }
                }

                // Invite link and its QR code; admins rotate or revoke it.
                DlSectionHeader(title = stringResource(R.string.info_invite_title))
                // The link is built even when revoked; in that case only the revoked notice is
                // shown in its place.
                val inviteLink = QrCodeUtils.buildInviteUri(live.inviteCode, live.id)
                Text(
                    if (live.inviteRevoked) stringResource(R.string.info_invite_revoked) else inviteLink,
                    modifier = Modifier.testTag("info_invite_link"), color = tokens.textPrimary
                )
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The QR button is offered only while the invite is not revoked.
                    if (!live.inviteRevoked) {
                        TextButton(onClick = { showQr = true }, modifier = Modifier.testTag("info_invite_qr")) { Text(stringResource(R.string.info_invite_qr_btn)) }
                    }
                    if (isAdmin) {
                        TextButton(onClick = { viewModel.regenerateInviteCode(live) }, modifier = Modifier.testTag("info_invite_rotate")) { Text(stringResource(R.string.info_invite_rotate_btn)) }
                        // Passes the opposite of the current flag, so the same button revokes the
                        // invite or enables it again.
                        TextButton(onClick = { viewModel.revokeInviteCode(live, !live.inviteRevoked) }, modifier = Modifier.testTag("info_invite_revoke")) {
                            Text(stringResource(if (live.inviteRevoked) R.string.info_invite_enable else R.string.info_invite_revoke))
                        }
                    }
                }

                // Group rules, changed by admins only.
                if (isAdmin) {
                    // Both permission switches send both flags, keeping the other's current value.
                    // For example, turning pinning off sends (false, allowInvites).
                    SwitchRow(stringResource(R.string.info_allow_pin), live.allowPinning, "info_allow_pin") { viewModel.updateGroupPermissions(live, it, live.allowInvites) }
                    SwitchRow(stringResource(R.string.info_allow_invites), live.allowInvites, "info_allow_invites") { viewModel.updateGroupPermissions(live, live.allowPinning, it) }
                    SwitchRow(stringResource(R.string.info_admin_only), live.adminOnlyPosting, "info_admin_only") { viewModel.toggleAdminOnlyPost(live, it) }
                    // Anti-spam, topics and slow mode all go through updateGroupModeration, each
                    // with a single named argument.
                    SwitchRow(stringResource(R.string.info_anti_spam), live.antiSpamEnabled, "info_anti_spam") { viewModel.v3.updateGroupModeration(live, antiSpamEnabled = it) }
                    SwitchRow(stringResource(R.string.info_topics_btn), live.topicsEnabled, "info_topics_enabled") { viewModel.v3.updateGroupModeration(live, topicsEnabled = it) }
                    Text(stringResource(R.string.info_slow_mode), color = tokens.textPrimary)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Slow-mode options are 0 (off), 10, 30, 60 and 300 seconds. A chip is
                        // selected only on an exact match, so a stored 45 selects none.
                        listOf(0 to stringResource(R.string.common_off), 10 to "10s", 30 to "30s", 60 to "1m", 300 to "5m").forEach { (seconds, label) ->
                            FilterChip(selected = live.slowModeSeconds == seconds, onClick = { viewModel.v3.updateGroupModeration(live, slowModeSeconds = seconds) },
                                label = { Text(label) }, modifier = Modifier.testTag("info_slow_$seconds"))
                        }
                    }
                }
                // These buttons are shown to every member of a non-direct chat. Each opens a
                // dialog that replaces the sheet.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    DlSecondaryButton(text = stringResource(R.string.info_topics_btn), onClick = { showTopics = true }, modifier = Modifier.testTag("info_topics"))
                    DlSecondaryButton(text = stringResource(R.string.info_events_btn), onClick = { showEvents = true }, modifier = Modifier.testTag("info_events"))
                }
                if (live.adminActivityLog.isNotEmpty()) {
                    DlSectionHeader(title = stringResource(R.string.info_activity_log))
                    // Shows the last five entries in list order.
                    live.adminActivityLog.takeLast(5).forEach { Text("• $it", color = tokens.textSecondary, style = MaterialTheme.typography.bodySmall) }
                }
            }

            // Disappearing-message timer (the repository lets only admins set it).
            DlSectionHeader(title = stringResource(R.string.info_disappearing_title))
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Timer values are in seconds: 3,600 is one hour, 86,400 is one day and 604,800 is
                // seven days. As with slow mode, only an exact match is shown as selected.
                listOf(0L to stringResource(R.string.common_off), 3_600L to "1h", 86_400L to "24h", 604_800L to "7d").forEach { (seconds, label) ->
                    FilterChip(selected = live.disappearingSeconds == seconds, onClick = { viewModel.setDisappearingSeconds(live, seconds) },
                        label = { Text(label) }, modifier = Modifier.testTag("info_timer_$seconds"))
                }
            }

            // Accent colour of the chat.
            DlSectionHeader(title = stringResource(R.string.info_accent_title))
            val accentCd = stringResource(R.string.info_accent_cd)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Five fixed "#RRGGBB" colours. The chosen one is drawn at 34 dp instead of 28,
                // but only when the stored hex is exactly the same string.
                listOf("#00E5FF", "#FF3B5C", "#22C55E", "#F59E0B", "#A855F7").forEach { hex ->
                    Box(
                        modifier = Modifier
                            .size(if (live.accentColorHex == hex) 34.dp else 28.dp)
                            .clip(CircleShape)
                            .background(Color(android.graphics.Color.parseColor(hex)))
                            .clickable { viewModel.updateChatThemeAccent(live, hex) }
                            .semantics { contentDescription = "$accentCd $hex" }
                            .testTag("info_accent_$hex")
                    )
                }
            }

            // Export through the storage-access picker.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The chat title becomes the suggested file name, or "chat" when the title is
                // blank. The picker may change it.
                val fileBase = live.resolveTitle(myUid).ifBlank { "chat" }
                DlSecondaryButton(text = stringResource(R.string.info_export_json), modifier = Modifier.testTag("info_export_json"),
                    onClick = { exportJson.launch("$fileBase.json") })
                DlSecondaryButton(text = stringResource(R.string.info_export_txt), modifier = Modifier.testTag("info_export_txt"),
                    onClick = { exportText.launch("$fileBase.txt") })
            }

            // Photos and files sent in the chat.
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Photos is the default tab because showFiles starts false.
                FilterChip(selected = !showFiles, onClick = { showFiles = false }, label = { Text(stringResource(R.string.info_photos_tab)) })
                FilterChip(selected = showFiles, onClick = { showFiles = true }, label = { Text(stringResource(R.string.info_files_tab)) }, modifier = Modifier.testTag("info_files_tab"))
            }
            if (!showFiles) {
                // Photos are messages carrying inline media data that were not deleted for
                // everyone.
                val photos = messages.filter { !it.mediaDataBase64.isNullOrBlank() && !it.deletedForEveryone }
                val mediaItem = ChatInfoSheetMediaItem(photos, tokens)
                LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.testTag("info_photos")) {
                    // Rows are keyed by message id and drawn by ChatInfoSheetMediaItem.
                    items(count = photos.size, key = ChatInfoSheetItemKey({ (it as com.example.data.model.ChatMessage).id }, photos)) { index ->
                        mediaItem.invoke(this, index)
                    }
                }
            } else {
                // Files are drawn straight into the scrolling column, one line per message that
                // has a file name and was not deleted for everyone.
                messages.filter { !it.fileName.isNullOrBlank() && !it.deletedForEveryone }.forEach {
                    Text("📎 ${it.fileName} · ${it.senderName}", color = tokens.textPrimary)
                }
            }
        }
    }

    // Encodes the same invite URI as the link text. It can only be opened while the invite is not
    // revoked.
    if (showQr) {
        QrDisplayDialog(
            title = stringResource(R.string.info_invite_qr_title),
            qrContent = QrCodeUtils.buildInviteUri(live.inviteCode, live.id),
            subtitle = stringResource(R.string.info_invite_qr_sub),
            onDismiss = { showQr = false }
        )
    }
    if (showReport && peerUid != null) {
        // Reports the peer in this chat, with no message or story attached.
        ReportDialog(viewModel = viewModel, targetUserId = peerUid, chatId = live.id, messageId = null, storyId = null, onDismiss = { showReport = false })
    }
    if (showTopics) {
        // Topic selection goes to the v3 view model; new topics are created in this chat with a
        // title and an emoji.
        GroupTopicsDialog(
            chat = live,
            topics = topics,
            selectedTopic = selectedTopic,
            onSelectTopic = { viewModel.v3.selectTopic(it) },
            onCreateTopic = { title, emoji -> viewModel.v3.createTopic(live, title, emoji) },
            onDismiss = { showTopics = false }
        )
    }
    if (showEvents) {
        // New events take the hours value as given. RSVP toggles pass the chat id and the event.
        GroupEventsDialog(
            myUid = myUid,
            chat = live,
            events = events,
            onCreateEvent = { title, details, hours -> viewModel.v3.createGroupEvent(live.id, title, details, hours) },
            onToggleRsvp = { viewModel.v3.toggleEventRsvp(live.id, it) },
            onDismiss = { showEvents = false }
        )
    }
}

/**
 * A label filling the row beside a switch. The switch is controlled by checked, so it moves only
 * when the caller's value changes.
 */
@Composable
internal fun SwitchRow(label: String, checked: Boolean, tag: String, onChange: (Boolean) -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f), color = LocalDlTokens.current.textPrimary)
        Switch(checked = checked, onCheckedChange = onChange, modifier = Modifier.testTag(tag))
    }
}
