/*
 * One conversation: its messages (older pages on demand, a separator per day, read marks, typing
 * in the header, decrypted text of end-to-end encrypted direct chats), the composer (text with
 * reply, photo, file, voice note, poll, quiz, sticker; the draft kept when leaving), the banners
 * for joining or asking to join, and each message's actions (reply, edit and its history, delete
 * for everyone, star, react, vote, pin, forward, save to notes, copy, report, AI tools).
 */
package com.example.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.EmojiEmotions
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.R
import com.example.core.ImageUtils
import com.example.core.VoicePlaybackController
import com.example.core.VoicePlaybackState
import com.example.core.VoiceRecorderController
import com.example.data.model.ChatMessage
import com.example.data.model.ChatRoom
import com.example.data.model.ChatType
import com.example.data.model.UiState
import com.example.ui.components.AudioWaveformBars
import com.example.ui.components.DlCodeBlock
import com.example.ui.components.DlEmptyState
import com.example.ui.components.formatTimestampClock
import com.example.ui.components.DlErrorState
import com.example.ui.components.DlLoadingState
import com.example.ui.components.DlStatusPill
import com.example.ui.components.DlTextField
import com.example.ui.components.DlTopBar
import com.example.ui.components.RichMessageText
import com.example.ui.components.StickerPickerRow
import com.example.ui.components.containsRichFormatting
import com.example.ui.components.formatDateSeparatorLocalized
import com.example.ui.components.formatDuration
import com.example.ui.components.localizedTitle
import com.example.ui.theme.DlSpacing
import com.example.ui.theme.LocalDlTokens
import com.example.ui.viewmodel.DlChatViewModel
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * The quick reactions offered at the top of the message actions dialog. Each one becomes a button
 * tagged "msg_react_" followed by the emoji, and picking it passes that emoji string to onReact.
 */
private val reactionEmojis = listOf("👍", "❤️", "😂", "😮", "😢", "🔥")

/**
 * Shows one chat. It collects the view model's flows, keeps the screen's own UI state in
 * remembered variables, and draws the header, the message list and the composer in one column.
 * Dialogs and sheets are emitted after that column and open when their state variable becomes
 * non-null or true. Clearing the variable closes them.
 */
@Composable
fun ConversationScreen(
    viewModel: DlChatViewModel,
    chat: ChatRoom,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    val tokens = LocalDlTokens.current
    // The current user's id. It is compared against sender ids, readBy, starredBy, typingUids and
    // the member, admin and restricted lists across the whole screen.
    val myUid = viewModel.currentUserId
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED by
    // default. These values therefore stay at their last emission while the screen is in the
    // background.
    val messagesState by viewModel.activeMessagesState.collectAsStateWithLifecycle()
    val pageSize by viewModel.messagePageSize.collectAsStateWithLifecycle()
    val draftsState by viewModel.v3.chatDraftsState.collectAsStateWithLifecycle()
    val myChatsState by viewModel.myChatsState.collectAsStateWithLifecycle()
    val activeTopicId by viewModel.v3.activeTopicId.collectAsStateWithLifecycle()
    // While a topic is picked (chat info's topics) the conversation shows and sends within it.
    val messages = (messagesState as? UiState.Success)?.data.orEmpty()
        .filter { activeTopicId == null || it.topicId == activeTopicId }
    // The raw chat type becomes a ChatType here. It drives the subtitle, the encryption pill,
    // which join banner is shown and whether sender names appear in bubbles.
    val chatType = ChatType.fromRaw(chat.type)
    // Membership gates typing updates, read marks and the composer. A non-member sees a join
    // banner instead of the composer.
    val isMember = myUid in chat.memberUids
    // Admin rights let the user delete other people's messages and post in chats where
    // adminOnlyPosting is set.
    val isAdmin = myUid in chat.adminUids
    // The localized title is shown in the top bar and is also passed as the source name when a
    // message is saved to notes.
    val title = chat.localizedTitle(myUid)

    // The first draft whose chatId matches this chat. It is an empty string while drafts are not
    // in the Success state or when this chat has no draft.
    val savedDraft = (draftsState as? UiState.Success)?.data.orEmpty().firstOrNull { it.chatId == chat.id }?.draftText.orEmpty()
    // The composer text is keyed on chat.id, so opening another chat starts from that chat's saved
    // draft. If drafts are still loading, it starts empty and the effect below fills it in later.
    var text by remember(chat.id) { mutableStateOf(savedDraft) }
    // Also keyed on chat.id, so a reply target picked in one chat is not carried into another.
    var replyTo by remember(chat.id) { mutableStateOf<ChatMessage?>(null) }
    // The message whose actions dialog is open. Setting it opens MessageActionsDialog, and null
    // closes it.
    var actionsFor by remember { mutableStateOf<ChatMessage?>(null) }
    // Each of these targets opens its own dialog below: edit, edit history, forward and report.
    // Setting the variable back to null closes that dialog.
    var editing by remember { mutableStateOf<ChatMessage?>(null) }
    var historyOf by remember { mutableStateOf<ChatMessage?>(null) }
    var forwarding by remember { mutableStateOf<ChatMessage?>(null) }
    var reporting by remember { mutableStateOf<ChatMessage?>(null) }
    var showInfo by remember { mutableStateOf(false) }
    // showAiTools opens the AI sheet. aiMessage picks its subject: null means the whole chat,
    // otherwise the chosen message.
    var showAiTools by remember { mutableStateOf(false) }
    var aiMessage by remember { mutableStateOf<ChatMessage?>(null) }
    var showAttach by remember { mutableStateOf(false) }
    var showPoll by remember { mutableStateOf(false) }
    var showQuiz by remember { mutableStateOf(false) }
    var showStickers by remember { mutableStateOf(false) }
    // The last typing flag sent to the view model. updateTyping is called only when the flag
    // actually changes.
    var typingSent by remember { mutableStateOf(false) }

    // Both controllers are remembered once for this composition and run on the composition's
    // coroutine scope, so their jobs end when the screen leaves composition.
    val recorder = remember { VoiceRecorderController(context, scope) }
    val player = remember { VoicePlaybackController(context, scope) }
    val recording by recorder.state.collectAsStateWithLifecycle()
    val playback by player.state.collectAsStateWithLifecycle()
    // This list state is shared by the LazyColumn and the scroll-to-last call below.
    val listState = rememberLazyListState()

    // Keyed on the two controllers. OnDisposeEffect is the block's last expression, so it supplies
    // the DisposableEffectResult. It receives both controllers and a callback that forwards a
    // typing flag to updateTyping for this chat.
    DisposableEffect(recorder, player) {
        OnDisposeEffect(recorder, player) { typing -> viewModel.updateTyping(chat, typing) }
    }
    // The draft is kept when the conversation is left with text still in the composer.
    val latestText by rememberUpdatedState(text)
    // rememberUpdatedState makes the onDispose below read the newest text and reply target.
    // Without it, it would read the values captured when the effect started.
    val latestReply by rememberUpdatedState(replyTo)
    // This runs on leaving the screen and also when chat.id changes. A draft is saved only if the
    // text differs from savedDraft. For example, an unchanged draft "hi" is not written again,
    // while text cleared to "" after sending is written as an empty draft.
    DisposableEffect(chat.id) {
        onDispose {
            if (latestText != savedDraft) viewModel.v3.saveDraft(chat.id, latestText, latestReply?.id)
        }
    }
    // Drafts can arrive after the first composition. The saved draft then fills the composer only
    // if the user has not typed anything yet, so typed text is never overwritten.
    LaunchedEffect(savedDraft) {
        if (text.isEmpty() && savedDraft.isNotEmpty()) text = savedDraft
    }
    // Keyed on the blank check, not on the text itself, so this reruns only when the text switches
    // between blank and non-blank. Typing "a" sends true once, further letters send nothing, and
    // clearing the field sends false.
    LaunchedEffect(text.isNotBlank()) {
        val typing = text.isNotBlank()
        // Non-members never report typing, and typingSent prevents sending the same flag twice in
        // a row.
        if (isMember && typing != typingSent) {
            typingSent = typing
            viewModel.updateTyping(chat, typing)
        }
    }
    // Reruns on every new list of messages. The chat is marked read when the chat's own unread
    // check holds for me, or when some message from another sender lacks my id in readBy.
    LaunchedEffect(messages) {
        if (isMember && (chat.hasUnreadFor(myUid) || messages.any { it.senderId != myUid && myUid !in it.readBy })) {
            viewModel.markActiveChatRead(chat, messages)
        }
    }
    // Keyed on the last message's id. A new message at the end scrolls the list down, while older
    // pages loaded at the top, or edits and reactions, leave the last id unchanged and do not
    // scroll.
    LaunchedEffect(messages.lastOrNull()?.id) {
        if (messages.isNotEmpty()) scrollToLastMessage(listState, messages)
    }
    // Keyed on the error value, so a recorder error is posted as a banner once. The same error
    // value twice in a row is not posted again.
    LaunchedEffect(recording.error) {
        recording.error?.let { viewModel.postStatusBanner(it) }
    }
    // System back does the same as the top bar's back arrow.
    BackHandler(onBack = onBack)

    // GetContent returns a null uri when the picker is cancelled, and then nothing is sent. The
    // composer text goes along as the caption and is cleared in the same step: "look" becomes the
    // caption and the field becomes empty.
    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { viewModel.sendImageMessage(context, chat, it, text.also { text = "" }) }
    }
    // Files are always sent with the "DOCUMENT" type. The composer text is not used and stays as
    // it is.
    val filePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { viewModel.sendFileAttachment(context, chat, it, "DOCUMENT") }
    }
    // stringResource can only be called during composition, so the message is resolved here for
    // the permission callback to use later.
    val micNeeded = stringResource(R.string.conv_mic_permission_needed)
    // A granted permission starts recording straight away. A denial posts the banner instead.
    val micPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) recorder.startRecording() else viewModel.postStatusBanner(micNeeded)
    }

    // My own uid is left out of the typing list. A typing uid with no entry in participantNames
    // shows as the shared "someone" string.
    val typingNames = chat.typingUids.filter { it != myUid }.map { chat.participantNames[it] ?: stringResource(R.string.common_someone) }
    // The first matching case wins: typing beats encryption, which beats the counts. A group with
    // 5 members and nobody typing shows the members string with 5. A direct chat without E2EE gets
    // no subtitle.
    val subtitle = when {
        typingNames.isNotEmpty() -> stringResource(R.string.conv_subtitle_typing, typingNames.joinToString())
        chatType == ChatType.DIRECT && chat.e2eeEnabled -> stringResource(R.string.conv_subtitle_e2ee)
        chatType == ChatType.CHANNEL -> stringResource(R.string.conv_subtitle_subscribers, chat.memberUids.size)
        chatType == ChatType.GROUP -> stringResource(R.string.conv_subtitle_members, chat.memberUids.size)
        else -> null
    }

    Column(modifier = modifier.fillMaxSize()) {
        // The AI action clears aiMessage before opening the sheet, so the sheet covers the whole
        // chat rather than the last message picked from the actions dialog.
        DlTopBar(
            title = title,
            subtitle = subtitle,
            onBack = onBack,
            actions = {
                IconButton(onClick = { aiMessage = null; showAiTools = true }) {
                    Icon(Icons.Filled.AutoAwesome, contentDescription = stringResource(R.string.conv_ai_tools_cd))
                }
                IconButton(onClick = { showInfo = true }, modifier = Modifier.testTag("conv_info_button")) {
                    Icon(Icons.Filled.Info, contentDescription = stringResource(R.string.conv_info_cd))
                }
            }
        )
        // Same condition as the E2EE subtitle. The pill stays visible even while the subtitle
        // shows who is typing.
        if (chatType == ChatType.DIRECT && chat.e2eeEnabled) {
            DlStatusPill(text = stringResource(R.string.conv_badge_encrypted), modifier = Modifier.padding(horizontal = DlSpacing.base))
        }
        // Shown only while a topic filter is active. Selecting null clears the filter, so every
        // message shows again.
        if (activeTopicId != null) {
            TextButton(onClick = { viewModel.v3.selectTopic(null) }, modifier = Modifier.padding(horizontal = DlSpacing.sm)) {
                Text(stringResource(R.string.conv_badge_all_topics))
            }
        }
        // The pinned strip appears only when the chat has pinned text. It is cut to one line.
        chat.pinnedMessageText?.let { pinned ->
            Row(
                modifier = Modifier.fillMaxWidth().background(tokens.surfaceSubtle).padding(horizontal = DlSpacing.base, vertical = DlSpacing.xs),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(Icons.Filled.PushPin, contentDescription = null, modifier = Modifier.size(16.dp))
                Column(modifier = Modifier.padding(start = DlSpacing.sm)) {
                    Text(stringResource(R.string.conv_pinned_label), style = MaterialTheme.typography.labelSmall, color = tokens.textSecondary)
                    Text(pinned, style = MaterialTheme.typography.bodySmall, maxLines = 1)
                }
            }
        }
        // weight(1f) gives the list area all the height left between the header and the composer.
        Box(modifier = Modifier.weight(1f)) {
            // Loading and Error are checked before emptiness. Because messages is filtered by
            // topic, a chat with messages can still show the empty state when the picked topic has
            // none.
            when {
                messagesState is UiState.Loading -> DlLoadingState(label = stringResource(R.string.conv_loading_messages))
                messagesState is UiState.Error -> DlErrorState(
                    title = stringResource(R.string.conv_error_title),
                    message = (messagesState as UiState.Error).message
                )
                messages.isEmpty() -> DlEmptyState(
                    icon = Icons.AutoMirrored.Filled.Send,
                    title = stringResource(R.string.conv_empty_title),
                    subtitle = stringResource(R.string.conv_empty_subtitle)
                )
                else -> LazyColumn(state = listState, modifier = Modifier.fillMaxSize().testTag("conv_messages")) {
                    // The load-older button counts the filtered list. With pageSize 50, it shows
                    // at 50 or more loaded messages and is hidden at 30.
                    if (messages.size >= pageSize) {
                        item {
                            TextButton(onClick = viewModel::loadOlderMessages, modifier = Modifier.fillMaxWidth()) {
                                Text(stringResource(R.string.conv_load_older))
                            }
                        }
                    }
                    // Keyed by message id, so rows keep their identity and state when older pages
                    // are inserted above them.
                    items(messages.size, key = { messages[it].id }) { index ->
                        val message = messages[index]
                        val previous = messages.getOrNull(index - 1)
                        // A separator goes before the first row and wherever a message's day key
                        // differs from the one just above it. Separators therefore follow the
                        // list's order.
                        if (previous == null || dayOf(previous) != dayOf(message)) {
                            Text(
                                formatDateSeparatorLocalized(message.createdAt),
                                modifier = Modifier.fillMaxWidth().padding(vertical = DlSpacing.xs),
                                style = MaterialTheme.typography.labelSmall,
                                color = tokens.textSecondary,
                                textAlign = androidx.compose.ui.text.style.TextAlign.Center
                            )
                        }
                        // Tapping a bubble opens its actions. Play passes the id and audio data to
                        // the player, and a vote goes to votePoll with the option's index.
                        MessageBubble(
                            message = message,
                            chat = chat,
                            myUid = myUid,
                            playback = playback,
                            onClick = { actionsFor = message },
                            onPlay = { player.togglePlay(message.id, message.mediaDataBase64) },
                            onVote = { option -> viewModel.votePoll(chat.id, message, option) }
                        )
                    }
                }
            }
        }

        // What stands in place of the composer: a join banner, a read-only note, or nothing.
        when {
            // The first match wins. A non-member of a channel can join directly, and a non-member
            // of any other chat can ask to join. A member who is not an admin of an admin-only
            // chat gets the read-only note, even if also restricted.
            !isMember && chatType == ChatType.CHANNEL -> JoinBanner(stringResource(R.string.conv_join_channel_cta)) { viewModel.joinChannel(chat) }
            !isMember -> JoinBanner(stringResource(R.string.conv_request_join_cta)) { viewModel.requestJoinGroup(chat.id) }
            chat.adminOnlyPosting && !isAdmin -> ComposerNote(stringResource(R.string.conv_channel_read_only_banner))
            myUid in chat.restrictedUids -> ComposerNote(stringResource(R.string.conv_restricted_banner))
            else -> Column(modifier = Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface)) {
                // The reply preview sits above the input. Closing it clears only the reply target,
                // not the typed text.
                replyTo?.let { reply ->
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = DlSpacing.base),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(stringResource(R.string.conv_replying_to, reply.senderName), style = MaterialTheme.typography.labelSmall)
                            Text(reply.text, style = MaterialTheme.typography.bodySmall, maxLines = 1, color = tokens.textSecondary)
                        }
                        IconButton(onClick = { replyTo = null }) {
                            Icon(Icons.Filled.Close, contentDescription = stringResource(R.string.conv_cancel_reply_cd))
                        }
                    }
                }
                // Picking a sticker sends it at once, in the active topic, and hides the row.
                if (showStickers) {
                    StickerPickerRow(onSelectSticker = { sticker ->
                        viewModel.sendStickerMessage(chat, sticker, activeTopicId)
                        showStickers = false
                    })
                }
                // While recording, this row takes the place of the whole input row. Elapsed time
                // is whole seconds: 65,400 ms becomes 65.
                if (recording.recording) {
                    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = DlSpacing.base), verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            stringResource(if (recording.paused) R.string.conv_recording_paused else R.string.conv_recording_live) +
                                " " + formatDuration(recording.elapsedMs / 1000),
                            modifier = Modifier.weight(1f)
                        )
                        // The icon and its description show the action the tap will perform:
                        // resume while paused, pause while recording.
                        IconButton(onClick = recorder::togglePauseResume) {
                            Icon(
                                if (recording.paused) Icons.Filled.PlayArrow else Icons.Filled.Pause,
                                contentDescription = stringResource(if (recording.paused) R.string.conv_resume_rec_cd else R.string.conv_pause_rec_cd)
                            )
                        }
                        IconButton(onClick = recorder::cancelRecording) {
                            Icon(Icons.Filled.Close, contentDescription = stringResource(R.string.conv_cancel_rec_cd))
                        }
                        // finishRecording may return null, and then nothing is sent.
                        IconButton(
                            onClick = { recorder.finishRecording()?.let { clip -> viewModel.sendVoiceNote(chat, clip) } },
                            modifier = Modifier.testTag("conv_send_voice_button")
                        ) {
                            Icon(Icons.AutoMirrored.Filled.Send, contentDescription = stringResource(R.string.conv_send_cd))
                        }
                    }
                } else {
                    // The normal composer row: attach menu, sticker toggle, text field, mic and
                    // send.
                    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(horizontal = DlSpacing.xs)) {
                        // The Box anchors the dropdown menu to the attach button.
                        Box {
                            IconButton(onClick = { showAttach = true }, modifier = Modifier.testTag("conv_attach_button")) {
                                Icon(Icons.Filled.AttachFile, contentDescription = stringResource(R.string.conv_attach_menu_cd))
                            }
                            DropdownMenu(expanded = showAttach, onDismissRequest = { showAttach = false }) {
                                DropdownMenuItem(text = { Text(stringResource(R.string.conv_attach_photo)) }, onClick = {
                                    showAttach = false
                                    photoPicker.launch("image/*")
                                })
                                DropdownMenuItem(text = { Text(stringResource(R.string.conv_attach_file)) }, onClick = {
                                    showAttach = false
                                    filePicker.launch("*/*")
                                })
                                // Poll and quiz only raise flags here. Their dialogs are drawn at
                                // the end of the screen.
                                DropdownMenuItem(text = { Text(stringResource(R.string.conv_attach_poll)) }, onClick = {
                                    showAttach = false
                                    showPoll = true
                                })
                                DropdownMenuItem(text = { Text(stringResource(R.string.conv_attach_quiz)) }, onClick = {
                                    showAttach = false
                                    showQuiz = true
                                })
                            }
                        }
                        IconButton(onClick = { showStickers = !showStickers }) {
                            Icon(Icons.Filled.EmojiEmotions, contentDescription = stringResource(R.string.conv_sticker_cd))
                        }
                        // The field grows to four lines and then scrolls. Its weight lets it take
                        // the room the buttons leave.
                        DlTextField(
                            value = text,
                            onValueChange = { text = it },
                            placeholder = stringResource(R.string.conv_input_placeholder),
                            singleLine = false,
                            maxLines = 4,
                            modifier = Modifier.weight(1f).testTag("conv_input")
                        )
                        // When the permission is already granted, recording starts at once.
                        // Otherwise the request goes out, and recording starts from the permission
                        // callback only if it is granted.
                        IconButton(
                            onClick = {
                                if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                                    recorder.startRecording()
                                } else {
                                    micPermission.launch(Manifest.permission.RECORD_AUDIO)
                                }
                            },
                            modifier = Modifier.testTag("conv_record_button")
                        ) {
                            Icon(Icons.Filled.Mic, contentDescription = stringResource(R.string.conv_record_voice_cd))
                        }
                        // Sends the text with the reply id, the reply preview and the active
                        // topic, then clears both. The draft effect later sees the empty text.
                        IconButton(
                            onClick = {
                                viewModel.sendTextMessage(chat, text = text, replyToId = replyTo?.id, replyToPreview = replyTo?.text, topicId = activeTopicId)
                                text = ""
                                replyTo = null
                            },
                            modifier = Modifier.testTag("conv_send_button")
                        ) {
                            Icon(Icons.AutoMirrored.Filled.Send, contentDescription = stringResource(R.string.conv_send_cd))
                        }
                    }
                }
            }
        }
    }

    // Deleting is offered to the sender and to admins. Starred is read from the message's own
    // starredBy list.
    actionsFor?.let { message ->
        MessageActionsDialog(
            message = message,
            mine = message.senderId == myUid,
            canDelete = message.senderId == myUid || isAdmin,
            onDismiss = { actionsFor = null },
            onReply = { replyTo = message },
            onEdit = { editing = message },
            onHistory = { historyOf = message },
            onDelete = { viewModel.deleteMessageForEveryone(chat.id, message.id) },
            onStar = { viewModel.toggleStarMessage(chat.id, message.id) },
            starred = myUid in message.starredBy,
            onReact = { emoji -> viewModel.toggleReaction(chat.id, message, emoji) },
            onPin = { viewModel.pinMessage(chat, message) },
            onForward = { forwarding = message },
            onSave = { viewModel.saveMessageOrNote(message.text, title, message.id) },
            onCopy = { clipboard.setText(AnnotatedString(message.text)) },
            onReport = { reporting = message },
            onAiTools = {
                aiMessage = message
                showAiTools = true
            }
        )
    }
    // The edit field is keyed on the message id, so editing another message starts from that
    // message's text. Save sends the edit and closes, while dismiss or cancel drop the change.
    editing?.let { message ->
        var edited by remember(message.id) { mutableStateOf(message.text) }
        AlertDialog(
            onDismissRequest = { editing = null },
            title = { Text(stringResource(R.string.msg_act_edit_item)) },
            text = {
                DlTextField(
                    value = edited,
                    onValueChange = { edited = it },
                    label = stringResource(R.string.msg_act_edit_label),
                    singleLine = false,
                    modifier = Modifier.testTag("msg_edit_input")
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.editMessage(chat, message.id, edited)
                    editing = null
                }, modifier = Modifier.testTag("msg_edit_save_button")) { Text(stringResource(R.string.common_save)) }
            },
            dismissButton = { TextButton(onClick = { editing = null }) { Text(stringResource(R.string.common_cancel)) } }
        )
    }
    // History shows the newest copy of the message from the list, found by id, so edits that
    // arrive while the dialog is open appear. It falls back to the stored copy if the id is gone.
    historyOf?.let { message -> EditHistoryDialog(message = messages.firstOrNull { it.id == message.id } ?: message, onDismiss = { historyOf = null }) }
    forwarding?.let { message ->
        val targets = (myChatsState as? UiState.Success)?.data.orEmpty()
        // rows is called as rows(this, index) inside the list below, so it renders one target per
        // index. Choosing a target forwards the text with the original sender's name.
        val rows = MessageActionItem(
            targets,
            { target: ChatRoom -> viewModel.sendTextMessage(target, text = message.text, forwardedFrom = message.senderName) },
            { forwarding = null },
            myUid,
            tokens
        )
        AlertDialog(
            onDismissRequest = { forwarding = null },
            title = { Text(stringResource(R.string.msg_act_forward_item)) },
            text = {
                LazyColumn(modifier = Modifier.heightIn(max = 360.dp)) {
                    // If no key comes back for an index, the index itself is used as the key.
                    items(
                        count = targets.size,
                        key = ChatItemKeyAt({ (it as ChatRoom).id }, targets).let { k -> { index: Int -> k(index) ?: index } },
                        contentType = ChatItemContentTypeAt(ChatItemsNullKey, targets)
                    ) { index -> rows(this, index) }
                }
            },
            confirmButton = { TextButton(onClick = { forwarding = null }) { Text(stringResource(R.string.common_cancel)) } }
        )
    }
    // The report names the message's sender, this chat and this message, with no story.
    reporting?.let { message ->
        ReportDialog(
            viewModel = viewModel,
            targetUserId = message.senderId,
            chatId = chat.id,
            messageId = message.id,
            storyId = null,
            onDismiss = { reporting = null }
        )
    }
    // Info, AI tools, poll and quiz are drawn last so they appear over the screen. Each closes by
    // resetting its own flag.
    if (showInfo) ChatInfoSheet(viewModel = viewModel, chat = chat, onDismiss = { showInfo = false })
    if (showAiTools) ChatAiToolsSheet(viewModel = viewModel, chat = chat, message = aiMessage, onDismiss = { showAiTools = false })
    if (showPoll) PollDialog(onDismiss = { showPoll = false }, onPost = { question, options -> viewModel.sendPollMessage(chat, question, options) })
    if (showQuiz) {
        // A quiz is posted with the question, the options, the correct index, the explanation and
        // the active topic.
        CreateQuizDialog(
            onDismiss = { showQuiz = false },
            onCreateQuiz = { question, options, correct, explanation ->
                viewModel.sendQuizMessage(chat, question, options, correct, explanation, activeTopicId)
            }
        )
    }
}

/** The calendar day of a message, to put a separator where the day changes. */
private fun dayOf(message: ChatMessage): String =
    message.createdAt?.toDate()?.let { SimpleDateFormat("yyyyMMdd", Locale.US).format(it) } ?: "today"

/**
 * Both join paths share this banner and its "conv_join_button" tag. Only the button label differs
 * between joining a channel and asking to join a group.
 */
@Composable
private fun JoinBanner(cta: String, onJoin: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(DlSpacing.base),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(stringResource(R.string.conv_join_banner_text), modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
        Button(onClick = onJoin, modifier = Modifier.testTag("conv_join_button")) { Text(cta) }
    }
}

/**
 * A note shown instead of the composer when the user may not post.
 */
@Composable
private fun ComposerNote(text: String) {
    Text(
        text,
        modifier = Modifier.fillMaxWidth().padding(DlSpacing.base),
        style = MaterialTheme.typography.bodySmall,
        color = LocalDlTokens.current.textSecondary
    )
}

/** One message: who sent it, what it answers or was forwarded from, its content by type, and its marks. */
@Composable
private fun MessageBubble(
    message: ChatMessage,
    chat: ChatRoom,
    myUid: String,
    playback: VoicePlaybackState,
    onClick: () -> Unit,
    onPlay: () -> Unit,
    onVote: (Int) -> Unit,
) {
    val tokens = LocalDlTokens.current
    // My own messages sit at the end side in the primary container colour. Other people's messages
    // sit at the start side on the card colour.
    val mine = message.senderId == myUid
    Box(modifier = Modifier.fillMaxWidth().padding(horizontal = DlSpacing.sm, vertical = 2.dp)) {
        // The bubble is at most 320dp wide, and tapping anywhere on it opens the actions dialog.
        Surface(
            modifier = Modifier
                .align(if (mine) Alignment.CenterEnd else Alignment.CenterStart)
                .widthIn(max = 320.dp)
                .clickable(onClick = onClick),
            shape = RoundedCornerShape(14.dp),
            color = if (mine) MaterialTheme.colorScheme.primaryContainer else tokens.surfaceCard
        ) {
            Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
                // Sender names are shown only on other people's messages in chats that are not
                // direct.
                if (!mine && ChatType.fromRaw(chat.type) != ChatType.DIRECT) {
                    Text(message.senderName, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary)
                }
                message.forwardedFrom?.let {
                    Text("${stringResource(R.string.conv_msg_forwarded)}: $it", style = MaterialTheme.typography.labelSmall, color = tokens.textSecondary)
                }
                // The quoted reply text is shown in a tinted box, cut to two lines.
                message.replyToPreview?.let {
                    Text(
                        it,
                        modifier = Modifier.background(tokens.surfaceSubtle, RoundedCornerShape(6.dp)).padding(6.dp),
                        style = MaterialTheme.typography.bodySmall,
                        color = tokens.textSecondary,
                        maxLines = 2
                    )
                }
                // A message deleted for everyone shows a placeholder instead of its content. Its
                // reactions and marks still show below.
                if (message.deletedForEveryone) {
                    Text(stringResource(R.string.conv_msg_deleted), fontStyle = FontStyle.Italic, color = tokens.textSecondary)
                } else {
                    MessageContent(message, myUid, playback, onPlay, onVote)
                }
                if (message.reactions.isNotEmpty()) {
                    // Reaction values are counted per emoji and joined with two spaces. Values A,
                    // A and B give "A 2  B 1".
                    Text(
                        message.reactions.values.groupingBy { it }.eachCount().entries.joinToString("  ") { "${it.key} ${it.value}" },
                        style = MaterialTheme.typography.labelMedium
                    )
                }
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    if (message.edited) Text(stringResource(R.string.conv_msg_edited_badge), style = MaterialTheme.typography.labelSmall, color = tokens.textSecondary)
                    if (myUid in message.starredBy) Icon(Icons.Filled.Star, stringResource(R.string.conv_msg_starred_cd), Modifier.size(12.dp))
                    if (message.encrypted) Icon(Icons.Filled.Lock, stringResource(R.string.conv_msg_encrypted_cd), Modifier.size(12.dp))
                    // A message without a creation time shows no clock.
                    message.createdAt?.toDate()?.let {
                        Text(formatTimestampClock(it.time), style = MaterialTheme.typography.labelSmall, color = tokens.textSecondary)
                    }
                    if (mine) {
                        // A read tick needs a reader other than me. readBy holding only my id
                        // shows one tick, while my id plus another reader shows the double tick.
                        val read = message.readBy.any { it != myUid }
                        Icon(
                            if (read) Icons.Filled.DoneAll else Icons.Filled.Done,
                            contentDescription = stringResource(if (read) R.string.conv_msg_read_cd else R.string.conv_msg_delivered_cd),
                            modifier = Modifier.size(12.dp)
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws a message's body by its type string. Unknown types fall through to text, code or rich
 * text.
 */
@Composable
private fun MessageContent(
    message: ChatMessage,
    myUid: String,
    playback: VoicePlaybackState,
    onPlay: () -> Unit,
    onVote: (Int) -> Unit,
) {
    val tokens = LocalDlTokens.current
    when (message.type) {
        "IMAGE" -> {
            // The decoded bitmap is remembered by id and data, so the base64 is not decoded again
            // on each recomposition. If decoding gives null, only the caption shows.
            val bitmap = remember(message.id, message.mediaDataBase64) { ImageUtils.decodeBase64Bitmap(message.mediaDataBase64) }
            bitmap?.let { Image(it.asImageBitmap(), contentDescription = message.text, modifier = Modifier.size(200.dp)) }
            Text(message.text)
        }
        "VOICE_NOTE" -> {
            // Only the clip the player is currently on shows pause and progress. A position of
            // 3,000 ms of 12,000 ms gives 0.25, and a zero duration gives 0 instead of dividing.
            val active = playback.activeMessageId == message.id
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onPlay) {
                    Icon(
                        if (active && playback.playing) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                        contentDescription = stringResource(if (active && playback.playing) R.string.conv_msg_pause_cd else R.string.conv_msg_play_cd)
                    )
                }
                AudioWaveformBars(
                    samples = message.waveformSamples.orEmpty(),
                    progress = if (active && playback.durationMs > 0) playback.positionMs.toFloat() / playback.durationMs else 0f
                )
                // A missing duration counts as zero. Milliseconds become whole seconds, so 4,900
                // ms shows as 4 s.
                Text(" " + formatDuration((message.audioDurationMs ?: 0L) / 1000), style = MaterialTheme.typography.labelSmall)
            }
            Text(message.text, style = MaterialTheme.typography.bodySmall)
        }
        "POLL", "QUIZ" -> {
            val quiz = message.type == "QUIZ"
            // Votes map a voter's uid to an option index stored as text. A value that is not a
            // number leaves myVote null.
            val votes = message.pollVotes.orEmpty()
            val myVote = votes[myUid]?.toIntOrNull()
            Text(stringResource(if (quiz) R.string.conv_quiz_badge else R.string.conv_poll_badge), style = MaterialTheme.typography.labelSmall)
            Text(message.pollQuestion ?: message.text, fontWeight = FontWeight.SemiBold)
            message.pollOptions.orEmpty().forEachIndexed { index, option ->
                val count = votes.values.count { it == index.toString() }
                OutlinedButton(onClick = { onVote(index) }, modifier = Modifier.fillMaxWidth()) {
                    Text((if (myVote == index) "✓ " else "") + "$option · $count")
                }
            }
            // The total counts voters, so the votes above give 3.
            Text(stringResource(R.string.conv_poll_votes_count, votes.size), style = MaterialTheme.typography.labelSmall, color = tokens.textSecondary)
            if (quiz && myVote != null) {
                Text(stringResource(if (myVote == message.quizCorrectIndex) R.string.conv_quiz_correct else R.string.conv_quiz_incorrect))
                message.quizExplanation?.takeIf { it.isNotBlank() }?.let { Text(stringResource(R.string.conv_quiz_explanation_prefix, it)) }
            }
        }
        "STICKER" -> Text(message.text, style = MaterialTheme.typography.headlineSmall)
        "DOCUMENT", "VIDEO", "AUDIO" -> {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.AttachFile, contentDescription = null, modifier = Modifier.size(16.dp))
                // A missing file name falls back to the generic attachment label.
                Text(message.fileName ?: stringResource(R.string.conv_attachment_fallback), fontWeight = FontWeight.SemiBold)
            }
            Text(message.text, style = MaterialTheme.typography.bodySmall)
        }
        else -> if (message.type == "CODE" || message.text.startsWith("```")) {
            // One leading and one trailing fence are stripped, then the text is trimmed. "```val x
            // = 1```" becomes "val x = 1".
            DlCodeBlock(rawText = message.text.removePrefix("```").removeSuffix("```").trim(), accent = MaterialTheme.colorScheme.primary)
        } else if (containsRichFormatting(message.text)) {
            // Text with rich formatting is drawn by RichMessageText. Other plain text uses a basic
            // Text.
            RichMessageText(text = message.text)
        } else {
            // Plain text leaves a tap to the bubble, which opens the message's actions.
            Text(message.text)
        }
    }
}

/** The actions of one message; each closes the menu as it runs. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun MessageActionsDialog(
    message: ChatMessage,
    mine: Boolean,
    canDelete: Boolean,
    starred: Boolean,
    onDismiss: () -> Unit,
    onReply: () -> Unit,
    onEdit: () -> Unit,
    onHistory: () -> Unit,
    onDelete: () -> Unit,
    onStar: () -> Unit,
    onReact: (String) -> Unit,
    onPin: () -> Unit,
    onForward: () -> Unit,
    onSave: () -> Unit,
    onCopy: () -> Unit,
    onReport: () -> Unit,
    onAiTools: () -> Unit,
) {
    // Each action first closes the menu and then runs. State set by the action, such as editing =
    // message, therefore happens after actionsFor is cleared, within the same click.
    @Composable
    fun action(label: Int, tag: String, run: () -> Unit) {
        TextButton(onClick = { onDismiss(); run() }, modifier = Modifier.fillMaxWidth().testTag(tag)) {
            Text(stringResource(label), modifier = Modifier.fillMaxWidth())
        }
    }
    // The action list can be taller than the screen, so it scrolls.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.msg_act_menu)) },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                Text(stringResource(R.string.msg_act_emoji_label), style = MaterialTheme.typography.labelMedium)
                // The reaction buttons wrap across lines, and each one closes the menu before
                // reacting.
                FlowRow {
                    reactionEmojis.forEach { emoji ->
                        TextButton(onClick = { onDismiss(); onReact(emoji) }, modifier = Modifier.testTag("msg_react_$emoji")) { Text(emoji) }
                    }
                }
                action(R.string.msg_act_reply, "msg_act_reply", onReply)
                // Edit is offered only for my own messages that are not deleted. History needs at
                // least one earlier version, and delete needs canDelete on a message that is not
                // deleted.
                if (mine && !message.deletedForEveryone) action(R.string.msg_act_edit, "msg_act_edit", onEdit)
                if (message.editHistory.isNotEmpty()) action(R.string.msg_act_edit_history, "msg_act_edit_history", onHistory)
                if (canDelete && !message.deletedForEveryone) action(R.string.msg_act_delete_everyone, "msg_act_delete", onDelete)
                // The star label switches between star and unstar based on my current mark.
                action(if (starred) R.string.msg_act_unstar else R.string.msg_act_star, "msg_act_star", onStar)
                action(R.string.msg_act_pin, "msg_act_pin", onPin)
                action(R.string.msg_act_forward, "msg_act_forward", onForward)
                action(R.string.msg_act_save, "msg_act_save", onSave)
                action(R.string.msg_act_copy, "msg_act_copy", onCopy)
                action(R.string.conv_ai_tools_cd, "msg_act_ai", onAiTools)
                // Report is offered only for other people's messages.
                if (!mine) action(R.string.msg_act_report, "msg_act_report", onReport)
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.common_close)) } }
    )
}

/** A question with two to ten options. */
@Composable
private fun PollDialog(onDismiss: () -> Unit, onPost: (String, List<String>) -> Unit) {
    // The poll starts with two empty options. Question and options live only in this dialog until
    // it is posted.
    var question by remember { mutableStateOf("") }
    val options = remember { mutableStateListOf("", "") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.poll_dialog_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(DlSpacing.xs)) {
                DlTextField(question, { question = it }, stringResource(R.string.poll_question_label), modifier = Modifier.testTag("poll_question_input"))
                // Each field writes back into the state list at its own index, so edits recompose
                // only from the list.
                options.forEachIndexed { index, option ->
                    DlTextField(
                        option,
                        { options[index] = it },
                        stringResource(R.string.poll_option_label, index + 1),
                        modifier = Modifier.testTag("poll_option_input_$index")
                    )
                }
                // The add button disappears once there are ten options.
                if (options.size < 10) {
                    TextButton(onClick = { options.add("") }) { Text(stringResource(R.string.poll_add_option)) }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                onPost(question, options.filter { it.isNotBlank() })
                onDismiss()
            }, modifier = Modifier.testTag("poll_post_button")) { Text(stringResource(R.string.poll_post_cta)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.common_cancel)) } }
    )
}
