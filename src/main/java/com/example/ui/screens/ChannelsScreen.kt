/*
 * Renders the channels screen from two incoming states. It keeps only channel-type rooms from the
 * user's chats and drops any public channel already among them. It then shows a loading indicator,
 * an empty state, or a two-section lazy list. Opening, joining and creating channels are all
 * passed back to the caller through callbacks, so the screen holds only the create-dialog
 * visibility and that dialog's draft fields. The floating button and the empty-state action open
 * the same dialog. ChannelRow draws one room and picks an open or join button from the isMember
 * flag.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.Public
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.example.R
import com.example.data.model.ChatRoom
import com.example.data.model.UiState
import com.example.ui.components.DlAvatar
import com.example.ui.components.DlEmptyState
import com.example.ui.components.DlHairlineDivider
import com.example.ui.components.DlLoadingState
import com.example.ui.components.DlTextField
import com.example.ui.components.DlTopBar
import com.example.ui.theme.DlSpacing
import com.example.ui.theme.LocalDlTokens

@Composable
fun ChannelsScreen(
    myUid: String,
    myChatsState: UiState<List<ChatRoom>>,
    publicChannelsState: UiState<List<ChatRoom>>,
    onOpenChannel: (String) -> Unit,
    onJoinChannel: (ChatRoom) -> Unit,
    onCreateChannel: (
        title: String,
        description: String?,
        channelHandle: String?,
        isPublic: Boolean
    ) -> Unit,
    modifier: Modifier = Modifier
) {
    // Set to true by the floating button and the empty-state action, and set back to false by
    // dismiss, cancel or a successful confirm; it is held with remember, so it lasts only as long
    // as this composition.
    var showCreateDialog by remember { mutableStateOf(false) }

    // Recomputed only when a different myChatsState arrives; any state that is not Success, such
    // as Loading or an error, yields an empty list, and the filter matches the type string
    // exactly, case included.
    val myChannels = remember(myChatsState) {
        ((myChatsState as? UiState.Success)?.data ?: emptyList())
            .filter { it.type == "CHANNEL" }
    }

    // Public channels the user is already a member of are listed only once, under "my channels".
    val publicChannelsFiltered = remember(publicChannelsState, myChannels) {
        // A set keeps each membership check cheap; for example, my channel ids {a, b} and public
        // channels [b, c] leave only [c].
        val myChannelIds = myChannels.map { it.id }.toSet()
        ((publicChannelsState as? UiState.Success)?.data ?: emptyList())
            .filter { it.id !in myChannelIds }
    }

    // The Box lets the floating button and the dialog sit on top of the column content.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            DlTopBar(
                title = stringResource(R.string.channels_title),
                subtitle = stringResource(R.string.channels_subtitle)
            )

            // Branch order matters: the spinner shows only while both states are Loading, so if
            // only one is loading, whatever the other already holds is shown alone.
            when {
                publicChannelsState is UiState.Loading && myChatsState is UiState.Loading -> {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        DlLoadingState(label = stringResource(R.string.channels_loading))
                    }
                }

                // Because non-Success states map to empty lists, this branch also covers errors
                // and the case where my chats have no channels while public channels are still
                // loading.
                myChannels.isEmpty() && publicChannelsFiltered.isEmpty() -> {
                    DlEmptyState(
                        icon = Icons.Filled.Campaign,
                        title = stringResource(R.string.channels_empty_title),
                        subtitle = stringResource(R.string.channels_empty_subtitle),
                        actionLabel = stringResource(R.string.channels_empty_cta),
                        onAction = { showCreateDialog = true }
                    )
                }

                else -> {
                    // The 88dp bottom padding leaves room under the last row so the floating
                    // button does not cover it.
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(bottom = 88.dp)
                    ) {
                        if (myChannels.isNotEmpty()) {
                            item(content = SubscribedHeaderItem)
                            // Keys are room ids, and Compose rejects duplicate keys in one lazy
                            // list; member rows pass a no-op onJoin because they show the open
                            // button, which reuses onClick.
                            items(myChannels, key = { it.id }) { channel ->
                                ChannelRow(
                                    room = channel,
                                    isMember = true,
                                    onClick = { onOpenChannel(channel.id) },
                                    onJoin = {}
                                )
                            }
                        }

                        if (publicChannelsFiltered.isNotEmpty()) {
                            item(content = DiscoverHeaderItem)
                            // These keys never clash with the first section, since
                            // publicChannelsFiltered already excludes every id in myChannels;
                            // tapping a non-member row still calls onOpenChannel.
                            items(publicChannelsFiltered, key = { it.id }) { channel ->
                                ChannelRow(
                                    room = channel,
                                    isMember = false,
                                    onClick = { onOpenChannel(channel.id) },
                                    onJoin = { onJoinChannel(channel) }
                                )
                            }
                        }
                    }
                }
            }
        }

        // The test tag gives UI tests a fixed handle on the create button.
        FloatingActionButton(
            onClick = { showCreateDialog = true },
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(DlSpacing.base)
                .testTag("create_channel_fab"),
            shape = RoundedCornerShape(16.dp),
            containerColor = MaterialTheme.colorScheme.primary,
            contentColor = MaterialTheme.colorScheme.onPrimary,
            content = CreateFabIconContent
        )

        // The draft fields are remembered inside this branch, so they start empty (and public)
        // each time the dialog opens and are discarded when it closes.
        if (showCreateDialog) {
            var title by remember { mutableStateOf("") }
            var description by remember { mutableStateOf("") }
            var channelHandle by remember { mutableStateOf("") }
            var isPublic by remember { mutableStateOf(true) }

            // Confirm ignores a blank title and leaves the dialog open; otherwise it passes the
            // description as typed, even when empty, while a blank handle becomes null. For
            // example, title "News", handle "  ", description "" gives ("News", "", null,
            // isPublic).
            AlertDialog(
                onDismissRequest = { showCreateDialog = false },
                confirmButton = {
                    TextButton(onClick = {
                        if (title.isBlank()) return@TextButton
                        onCreateChannel(title, description, channelHandle.ifBlank { null }, isPublic)
                        showCreateDialog = false
                    }, content = LaunchButtonContent)
                },
                dismissButton = {
                    TextButton(onClick = { showCreateDialog = false }, content = CancelButtonContent)
                },
                title = CreateDialogTitleContent,
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        // The title field is the only one the confirm button requires.
                        DlTextField(
                            value = title,
                            onValueChange = { title = it },
                            placeholder = stringResource(R.string.new_chat_channel_name_label)
                        )
                        // Whatever is typed here is sent unchanged unless it is blank.
                        DlTextField(
                            value = channelHandle,
                            onValueChange = { channelHandle = it },
                            placeholder = stringResource(R.string.new_chat_handle_label)
                        )
                        // The description field is multi-line but capped at three visible lines.
                        DlTextField(
                            value = description,
                            onValueChange = { description = it },
                            placeholder = stringResource(R.string.new_chat_desc_label),
                            singleLine = false,
                            maxLines = 3
                        )
                        // The label takes the remaining width with weight 1, which pushes the
                        // switch to the end of the row.
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                text = stringResource(R.string.channels_public_toggle),
                                modifier = Modifier.weight(1f),
                                style = MaterialTheme.typography.bodySmall
                            )
                            // The switch starts checked, so new channels are public unless the
                            // user turns it off.
                            Switch(checked = isPublic, onCheckedChange = { isPublic = it })
                        }
                    }
                }
            )
        }
    }
}

/**
 * Draws one channel with avatar, title, public marker, handle and subscriber count, and
 * description. Clicking anywhere on the row calls onClick; the trailing button is chosen by
 * isMember.
 */
@Composable
private fun ChannelRow(
    room: ChatRoom,
    isMember: Boolean,
    onClick: () -> Unit,
    onJoin: () -> Unit
) {
    val tokens = LocalDlTokens.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surface)
            .clickable(onClick = onClick)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = DlSpacing.base, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Every channel avatar uses the same fixed colour string; only the display name varies
            // between rows.
            DlAvatar(name = room.title, accent = "#6C5CE7", size = 46.dp)
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The title is kept to one line with an ellipsis so the trailing button keeps
                    // its space.
                    Text(
                        text = room.title,
                        color = tokens.textPrimary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.titleMedium
                    )
                    // The globe icon reflects the room's own publicVisible flag, not which section
                    // the row is in.
                    if (room.publicVisible) {
                        Spacer(Modifier.width(6.dp))
                        Icon(
                            imageVector = Icons.Filled.Public,
                            contentDescription = null,
                            modifier = Modifier.size(14.dp),
                            tint = MaterialTheme.colorScheme.primary
                        )
                    }
                }
                // The count is the size of memberUids, formatted through the string resource.
                val subscribers = stringResource(R.string.chats_subscribers_count, room.memberUids.size)
                // A handle that is null or blank is left out; for handle "news" and 12 members,
                // the text is "@news · " followed by the formatted count.
                Text(
                    text = if (room.channelHandle?.isNotBlank() == true) "@${room.channelHandle} · $subscribers"
                    else subscribers,
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelSmall
                )
                // The description line is shown only when it has non-blank text, and it is cut to
                // two lines.
                if (room.description.isNotBlank()) {
                    Text(
                        text = room.description,
                        color = tokens.textSecondary,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
            Spacer(Modifier.width(8.dp))
            // Members get an outlined button that repeats the row's onClick; others get a filled
            // button that calls onJoin.
            if (isMember) {
                OutlinedButton(onClick = onClick, content = OpenButtonContent)
            } else {
                Button(onClick = onJoin, content = JoinButtonContent)
            }
        }
        // The divider is inset from the start so it begins past the avatar instead of spanning the
        // full row.
        DlHairlineDivider(modifier = Modifier.padding(start = 74.dp))
    }
}
