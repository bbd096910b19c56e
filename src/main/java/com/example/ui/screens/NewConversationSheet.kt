/*
 * New conversation: a direct chat with a person from the directory, a group with its title,
 * description and picked members, or a channel (public with a handle, or private; posting for
 * admins only when chosen). The view model opens the new chat or reports why it could not.
 */
package com.example.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.R
import com.example.data.model.UiState
import com.example.data.model.UserProfile
import com.example.ui.components.DlAvatar
import com.example.ui.components.DlListRow
import com.example.ui.components.DlPrimaryButton
import com.example.ui.components.DlSearchField
import com.example.ui.components.DlSectionHeader
import com.example.ui.components.DlTextField
import com.example.ui.components.DlTopBar
import com.example.ui.theme.DlSpacing
import com.example.ui.viewmodel.DlChatViewModel

/**
 * The opt-in covers SingleChoiceSegmentedButtonRow and SegmentedButton, which Material 3 marks
 * experimental.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NewConversationSheet(
    viewModel: DlChatViewModel,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val usersState by viewModel.discoverableUsersState.collectAsStateWithLifecycle()
    val myUid = viewModel.currentUserId
    // kind is the index of the chosen segment, 0 direct, 1 group, 2 channel, matching the order of
    // kinds below; all of this state uses remember, so it resets when the sheet leaves
    // composition.
    var kind by remember { mutableIntStateOf(0) }
    var query by remember { mutableStateOf("") }
    var title by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }
    var handle by remember { mutableStateOf("") }
    // Both switches start on, so a new channel is public and admin-only unless the user turns them
    // off.
    var publicChannel by remember { mutableStateOf(true) }
    var adminOnly by remember { mutableStateOf(true) }
    // Holds the picked group members as whole profiles; selection is compared by userId, and
    // switching kind keeps the picks.
    val selectedMembers = remember { mutableStateListOf<UserProfile>() }
    // The directory minus the current user, filtered by the trimmed query, ignoring case, on
    // display name or username; for example a query of " ann " keeps a user named Joanna. A blank
    // query keeps everyone, and a directory that has not loaded gives an empty list.
    val users = (usersState as? UiState.Success)?.data.orEmpty()
        .filter { it.userId != myUid }
        .filter { query.isBlank() || it.displayName.contains(query.trim(), true) || it.username.contains(query.trim(), true) }
    val kinds = listOf(
        stringResource(R.string.new_chat_type_direct),
        stringResource(R.string.new_chat_type_group),
        stringResource(R.string.new_chat_type_channel)
    )
    // Direct chats need no form: tapping a person opens the chat through the view model and closes
    // the sheet at once.
    val onStartDirect: (UserProfile) -> Unit = { user ->
        viewModel.openDirectChat(user)
        onDismiss()
    }

    Column(modifier = modifier.fillMaxSize()) {
        DlTopBar(
            title = stringResource(R.string.new_chat_title),
            actions = { TextButton(onClick = onDismiss, content = ComposableSingletonsChatsListPaneKt.CloseButtonContent) }
        )
        SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth().padding(horizontal = DlSpacing.base)) {
            // Each segment's position is its kind, and itemShape(index, kinds.size) rounds only
            // the outer ends of the row.
            kinds.forEachIndexed { index, label ->
                SegmentedButton(
                    selected = kind == index,
                    onClick = { kind = index },
                    shape = SegmentedButtonDefaults.itemShape(index, kinds.size),
                    label = { Text(label) }
                )
            }
        }
        Column(
            modifier = Modifier.padding(horizontal = DlSpacing.base, vertical = DlSpacing.sm),
            verticalArrangement = Arrangement.spacedBy(DlSpacing.sm)
        ) {
            // Groups and channels share the title and description fields, so text typed before
            // switching kind carries over to the other.
            if (kind != 0) {
                DlTextField(
                    value = title,
                    onValueChange = { title = it },
                    label = stringResource(if (kind == 1) R.string.new_chat_group_name_label else R.string.new_chat_channel_name_label),
                    modifier = Modifier.testTag("new_chat_title_input")
                )
                DlTextField(
                    value = description,
                    onValueChange = { description = it },
                    label = stringResource(R.string.new_chat_desc_label),
                    singleLine = false,
                    maxLines = 3
                )
            }
            if (kind == 2) {
                // The handle field appears only for a public channel, but a typed handle is kept
                // when the switch is turned off.
                SwitchRow(stringResource(R.string.new_chat_public_channel), publicChannel, "new_chat_public_switch") { publicChannel = it }
                if (publicChannel) {
                    DlTextField(
                        value = handle,
                        onValueChange = { handle = it },
                        label = stringResource(R.string.new_chat_handle_label),
                        modifier = Modifier.testTag("new_chat_handle_input")
                    )
                }
                SwitchRow(stringResource(R.string.new_chat_admin_only), adminOnly, "new_chat_admin_only_switch") { adminOnly = it }
                // A channel is created with no members. The handle is sent only when the channel
                // is public and the field is not blank, otherwise null; for example a private
                // channel with "news" still typed sends null.
                DlPrimaryButton(
                    text = stringResource(R.string.new_chat_launch_channel),
                    onClick = {
                        viewModel.createGroupOrChannel(
                            "CHANNEL", title, description, emptyList(), publicChannel,
                            handle.takeIf { publicChannel }?.ifBlank { null }, adminOnly
                        )
                        onDismiss()
                    },
                    modifier = Modifier.fillMaxWidth().testTag("new_chat_create_channel_button")
                )
            }
            if (kind == 1) {
                // A group always goes out as not public, with no handle and without admin-only
                // posting, whatever the channel switches show, and with the members picked below.
                DlPrimaryButton(
                    text = stringResource(R.string.new_chat_create_group),
                    onClick = {
                        viewModel.createGroupOrChannel("GROUP", title, description, selectedMembers.toList(), false, null, false)
                        onDismiss()
                    },
                    modifier = Modifier.fillMaxWidth().testTag("new_chat_create_group_button")
                )
            }
            // Search and the people list are hidden for channels, which take no members here.
            if (kind != 2) {
                DlSearchField(
                    value = query,
                    onValueChange = { query = it },
                    placeholder = stringResource(R.string.common_search),
                    modifier = Modifier.testTag("new_chat_search_input")
                )
            }
        }
        if (kind != 2) {
            if (kind == 1) DlSectionHeader(title = stringResource(R.string.new_chat_add_members))
            // This text also shows while the directory is loading or has failed, since users is
            // then empty.
            if (users.isEmpty()) {
                Text(
                    stringResource(R.string.new_chat_no_users),
                    modifier = Modifier.padding(DlSpacing.base),
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // weight(1f) lets the list take the height left under the form.
            LazyColumn(modifier = Modifier.weight(1f)) {
                // Rows are keyed by userId, so a row keeps its identity when the filtered list
                // changes.
                items(
                    count = users.size,
                    key = NewConversationKeyAt({ (it as UserProfile).userId }, users),
                    contentType = NewConversationContentTypeAt(NewConversationDefaultKey, users)
                ) { index ->
                    val user = users[index]
                    // The same list serves both modes: direct mode shows a tappable row per
                    // person, group mode a checkbox row.
                    if (kind == 0) {
                        DlListRow(
                            title = user.displayName,
                            subtitle = "@${user.username}",
                            onClick = remember(onStartDirect, user) { StartDirectAction(onStartDirect, user) },
                            leading = { DlAvatar(name = user.displayName, accent = user.avatarColor) }
                        )
                    } else {
                        // checked is worked out on each composition from selectedMembers, so the
                        // checkbox follows the list rather than holding its own state; the row
                        // click and the checkbox both get handlers built from the same list and
                        // user.
                        val checked = selectedMembers.any { it.userId == user.userId }
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable(onClick = ToggleMemberAction(checked, selectedMembers, user))
                                .padding(horizontal = DlSpacing.base),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Checkbox(checked = checked, onCheckedChange = MemberCheckChange(selectedMembers, user))
                            DlAvatar(name = user.displayName, accent = user.avatarColor)
                            Text(user.displayName, modifier = Modifier.padding(start = DlSpacing.sm))
                        }
                    }
                }
            }
        }
    }
}
