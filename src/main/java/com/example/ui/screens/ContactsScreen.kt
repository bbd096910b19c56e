/*
 * Renders a contacts screen as a Compose function. It shows a top bar with call, share and
 * optional settings actions, an optional restriction banner, a search field, a row of filter
 * chips, and then either the contact-request list or a filtered list of user profiles. All data
 * comes in as parameters and every change leaves through callbacks, so the screen keeps only local
 * UI state: search text, filter key, the profile whose detail dialog is open, and the names handed
 * to TextLkContactsDialog. Tapping a row sets selectedProfile, which opens an AlertDialog showing
 * a safety string built from both public key fingerprints. From that dialog the user can block,
 * open a chat, or go on to TextLkContactsDialog with the names prefilled.
 */
package com.example.ui.screens

import android.content.Intent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Contacts
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.R
import com.example.core.CryptoIdentityHelper
import com.example.data.model.ContactEntry
import com.example.data.model.ContactRequest
import com.example.data.model.UiState
import com.example.data.model.UserProfile
import com.example.ui.components.DlAvatar
import com.example.ui.components.DlCard
import com.example.ui.components.DlEmptyState
import com.example.ui.components.DlHairlineDivider
import com.example.ui.components.DlLoadingState
import com.example.ui.components.DlPrimaryButton
import com.example.ui.components.DlSearchField
import com.example.ui.components.DlStatusPill
import com.example.ui.components.DlTopBar
import com.example.ui.theme.DlSpacing
import com.example.ui.theme.LocalDlTokens

/**
 * Stateless apart from remembered UI state: the caller owns users, contacts and requests and must
 * feed back updated lists after each callback for the screen to change. The nullable
 * onOpenSettings hides the settings button when null, and onAppeal is only forwarded to the
 * banner.
 */
@Composable
fun ContactsScreen(
    myUid: String,
    profile: UserProfile?,
    usersState: UiState<List<UserProfile>>,
    contacts: List<ContactEntry>,
    contactRequests: List<ContactRequest>,
    onOpenDirectChat: (UserProfile) -> Unit,
    onSendContactRequest: (UserProfile) -> Unit,
    onRespondContactRequest: (ContactRequest, Boolean) -> Unit,
    onToggleFavorite: (UserProfile, ContactEntry?) -> Unit,
    onToggleBlock: (UserProfile, ContactEntry?) -> Unit,
    modifier: Modifier = Modifier,
    onOpenSettings: (() -> Unit)? = null,
    contextualRestrictionText: String? = null,
    onAppeal: (() -> Unit)? = null,
) {
    // Matched against displayName and username after trimming and lowercasing; each keystroke
    // changes a key of filtered and re-runs the filter.
    var searchQuery by remember { mutableStateOf("") }
    // Holds one of the chip keys DIRECTORY, CONTACTS, VERIFIED, FAVORITES, REQUESTS or BLOCKED;
    // DIRECTORY and REQUESTS both reach the default branch of the tab rule in filtered.
    var filter by remember { mutableStateOf("DIRECTORY") }
    // Non-null opens the profile dialog; dismiss, Close and every dialog action set it back to
    // null.
    var selectedProfile by remember { mutableStateOf<UserProfile?>(null) }
    // Opened either from the top bar with empty names or from the profile dialog with names taken
    // from the display name.
    var showTextlkDialog by remember { mutableStateOf(false) }
    // Only read when TextLkContactsDialog is composed; both entry points write the names before
    // setting showTextlkDialog.
    var textlkFirstName by remember { mutableStateOf("") }
    var textlkLastName by remember { mutableStateOf("") }
    val colors = LocalDlTokens.current
    val context = LocalContext.current

    // Only UiState.Success carries data, so loading and any other state give an empty list; the
    // caller's own uid is removed, so the subtitle count and every tab exclude it.
    val allUsers = (usersState as? UiState.Success<List<UserProfile>>)?.data.orEmpty()
        .filter { it.userId != myUid }
    // Lookup from contactUid to entry; associateBy keeps the last entry when two share a uid.
    // Recomputed only when the contacts list changes.
    val contactByUid = remember(contacts) { contacts.associateBy { it.contactUid } }
    // A user counts as verified when legionVerificationStatus equals "verified" ignoring case or
    // legionMemberNumber is non-blank; the same test is repeated in filtered, in each row and in
    // the dialog, so all four must change together. This count includes blocked users, while the
    // VERIFIED tab hides them.
    val verifiedCount = remember(allUsers) { 
        allUsers.count { it.legionVerificationStatus.equals("verified", true) || !it.legionMemberNumber.isNullOrBlank() } 
    }
    // Only pending requests addressed to this user; its size feeds the top bar subtitle and the
    // REQUESTS chip label.
    val incomingRequests = remember(contactRequests, myUid) {
        contactRequests.filter { it.receiverId == myUid && it.status == "PENDING" }
    }
    // Receiver ids of this user's own pending requests, kept as a set so each row can check in
    // constant time whether a request was already sent.
    val outgoingRequestIds = remember(contactRequests, myUid) {
        contactRequests.filter { it.senderId == myUid && it.status == "PENDING" }.map { it.receiverId }.toSet()
    }

    // Keyed on contacts rather than contactByUid; the map is derived from contacts, so the key
    // still covers it.
    val filtered = remember(allUsers, contacts, searchQuery, filter) {
        // Example: a query of "  Ann " becomes "ann" and matches a display name "Joanne" or a
        // username "annie".
        val query = searchQuery.trim().lowercase()
        allUsers.filter { user ->
            val contact = contactByUid[user.userId]
            val isVerified = user.legionVerificationStatus.equals("verified", true) || !user.legionMemberNumber.isNullOrBlank()
            // Tab rules: CONTACTS needs an unblocked entry, FAVORITES an unblocked favorite,
            // BLOCKED only blocked entries, VERIFIED verified users not blocked; the default
            // passes every user without a blocked entry, including non-contacts.
            val passesTab = when (filter) {
                "CONTACTS" -> contact != null && !contact.blocked
                "FAVORITES" -> contact?.favorite == true && !contact.blocked
                "BLOCKED" -> contact?.blocked == true
                "VERIFIED" -> isVerified && contact?.blocked != true
                else -> contact?.blocked != true
            }
            // A blank query lets every user that passes the tab through; otherwise either name
            // must contain the query as a substring.
            passesTab && (query.isBlank() ||
                user.displayName.lowercase().contains(query) ||
                user.username.lowercase().contains(query))
        }
    }

    Column(modifier = modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        // The subtitle receives two numbers: users other than self and incoming pending requests.
        // The call button clears both names before opening the dialog so earlier prefills don't
        // carry over.
        DlTopBar(
            title = stringResource(R.string.contacts_title),
            subtitle = stringResource(R.string.contacts_subtitle, allUsers.size, incomingRequests.size),
            actions = {
                IconButton(onClick = { 
                    textlkFirstName = ""
                    textlkLastName = ""
                    showTextlkDialog = true 
                }, modifier = Modifier.testTag("open_textlk_contacts_button")) { Icon(Icons.Filled.Call, contentDescription = null) }
                IconButton(onClick = {
                    val username = profile?.username ?: "member"
                    val fingerprint = profile?.publicKeyFingerprint.orEmpty()
                    val shareText = context.getString(R.string.contacts_share_text, username, fingerprint)
                    context.startActivity(
                        Intent.createChooser(
                            Intent(Intent.ACTION_SEND).apply { 
                                // Plain-text send wrapped in a chooser; with no profile the shared
                                // text uses "member" and an empty fingerprint.
                                type = "text/plain"
                                putExtra(Intent.EXTRA_TEXT, shareText) 
                            },
                            context.getString(R.string.contacts_share_chooser)
                        )
                    )
                }, modifier = Modifier.testTag("share_profile_button")) { Icon(Icons.Filled.Share, contentDescription = null) }
                if (onOpenSettings != null) {
                    // Shown only when a settings callback exists; the callback is passed straight
                    // as the click handler.
                    IconButton(onClick = onOpenSettings, modifier = Modifier.testTag("tab_settings")) { Icon(Icons.Filled.Settings, contentDescription = null) }
                }
            },
        )

        // Banner appears only for non-blank text; a null onAppeal is forwarded unchanged.
        if (!contextualRestrictionText.isNullOrBlank()) {
            ContextualRestrictionBanner(
                message = contextualRestrictionText,
                onAction = onAppeal
            )
        }

        Spacer(Modifier.height(DlSpacing.md))
        // Writes straight into searchQuery; the REQUESTS tab ignores the query entirely.
        DlSearchField(
            value = searchQuery,
            onValueChange = { searchQuery = it },
            placeholder = stringResource(R.string.contacts_search_placeholder),
            modifier = Modifier
                .padding(horizontal = DlSpacing.base)
                .testTag("contacts_search_input"),
        )

        // Horizontal scroll lets all six chips fit on narrow screens instead of being squeezed.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = DlSpacing.base, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Each key sets filter when tapped and forms the test tag in lowercase, e.g.
            // "contacts_filter_blocked". The saved count comes from the contacts list, so it can
            // include uids absent from allUsers.
            listOf(
                "DIRECTORY" to stringResource(R.string.contacts_filter_directory),
                "CONTACTS" to stringResource(R.string.contacts_filter_saved, contacts.count { !it.blocked }),
                "VERIFIED" to stringResource(R.string.contacts_filter_verified, verifiedCount),
                "FAVORITES" to stringResource(R.string.contacts_filter_favorites),
                "REQUESTS" to stringResource(R.string.contacts_filter_requests, incomingRequests.size),
                "BLOCKED" to stringResource(R.string.contacts_filter_blocked),
            ).forEach { (key, label) ->
                FilterChip(
                    selected = filter == key,
                    onClick = { filter = key },
                    label = { Text(label) },
                    modifier = Modifier.testTag("contacts_filter_${key.lowercase()}"),
                    colors = FilterChipDefaults.filterChipColors(
                        selectedContainerColor = MaterialTheme.colorScheme.primaryContainer,
                        selectedLabelColor = MaterialTheme.colorScheme.primary,
                    ),
                )
            }
        }
        DlHairlineDivider()

        // The REQUESTS tab replaces the user list entirely, so usersState, search and filtered
        // play no part here.
        if (filter == "REQUESTS") {
            // The empty state appears only when there are no requests at all. The list shows every
            // request in any status and either direction, while the chip counts only incoming
            // pending ones.
            if (contactRequests.isEmpty()) {
                DlEmptyState(
                    icon = Icons.Filled.PersonAdd,
                    title = stringResource(R.string.contacts_requests_empty_title),
                    subtitle = stringResource(R.string.contacts_requests_empty_subtitle),
                )
            } else {
                LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 84.dp)) {
                    // Request ids serve as lazy-list keys and must be unique, since LazyColumn
                    // rejects duplicate keys.
                    items(contactRequests, key = { it.id }) { request ->
                        val isIncoming = request.receiverId == myUid
                        DlCard(modifier = Modifier.fillMaxWidth().padding(horizontal = DlSpacing.base, vertical = 6.dp)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // The avatar and name always show the other party: the sender for
                                // incoming requests, the receiver for outgoing ones.
                                DlAvatar(
                                    name = if (isIncoming) request.senderName else request.receiverName,
                                    size = 44.dp,
                                )
                                Spacer(Modifier.width(12.dp))
                                Column(Modifier.weight(1f)) {
                                    Text(
                                        text = if (isIncoming) request.senderName else request.receiverName,
                                        style = MaterialTheme.typography.titleSmall,
                                        fontWeight = FontWeight.SemiBold,
                                    )
                                    // PENDING text depends on direction, ACCEPTED has its own
                                    // string, and any other status string is shown as declined.
                                    Text(
                                        text = when (request.status) {
                                            "PENDING" -> if (isIncoming) stringResource(R.string.contacts_incoming, request.senderUsername) else stringResource(R.string.contacts_outgoing, stringResource(R.string.common_pending))
                                            "ACCEPTED" -> stringResource(R.string.common_accept)
                                            else -> stringResource(R.string.common_decline)
                                        },
                                        style = MaterialTheme.typography.labelSmall,
                                        color = colors.textSecondary,
                                    )
                                }
                                // Both buttons appear only for incoming PENDING requests; the
                                // check passes true and the close passes false to
                                // onRespondContactRequest.
                                if (request.status == "PENDING" && isIncoming) {
                                    IconButton(onClick = { onRespondContactRequest(request, true) }) { Icon(Icons.Filled.Check, null, tint = colors.statusOnline) }
                                    IconButton(onClick = { onRespondContactRequest(request, false) }) { Icon(Icons.Filled.Close, null, tint = colors.statusBusy) }
                                }
                            }
                        }
                    }
                }
            }
        } else {
            // Order matters: Loading is tested first so a spinner shows instead of the empty
            // state. Any non-success state leaves allUsers empty and therefore shows the empty
            // state.
            when {
                usersState is UiState.Loading -> Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) { DlLoadingState(label = stringResource(R.string.contacts_loading)) }
                filtered.isEmpty() -> DlEmptyState(
                    icon = Icons.Filled.Contacts,
                    title = stringResource(R.string.contacts_empty_title),
                    subtitle = stringResource(R.string.contacts_empty_subtitle),
                )
                else -> LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 84.dp)) {
                    // User ids key the rows, so each user id must appear only once in filtered.
                    items(filtered, key = { it.userId }) { user ->
                        val contact = contactByUid[user.userId]
                        // Same verification rule as verifiedCount; it only picks the fixed
                        // subtitle label.
                        val isVerified = user.legionVerificationStatus.equals("verified", true) || !user.legionMemberNumber.isNullOrBlank()
                        // True when this user already has a pending request from the current user,
                        // which swaps the request button for a status pill.
                        val requestSent = outgoingRequestIds.contains(user.userId)
                        
                        com.example.ui.components.DlListRow(
                            title = user.displayName,
                            subtitle = "@${user.username} • ${if (isVerified) "Legion verified" else "KeyDrop member"}",
                            onClick = { selectedProfile = user },
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 4.dp)
                                .testTag("contact_row_${user.userId}"),
                            leading = {
                                DlAvatar(
                                    name = user.displayName,
                                    accent = user.avatarColor,
                                    avatarBase64 = user.photoDataBase64,
                                    size = 48.dp,
                                )
                            },
                            trailing = {
                                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                                    // The contact entry may be null for non-contacts and is passed
                                    // as is; the caller decides what toggling a favorite means
                                    // without an entry.
                                    IconButton(
                                        onClick = { onToggleFavorite(user, contact) },
                                        modifier = Modifier.testTag("favorite_contact_button_${user.userId}")
                                    ) {
                                        // The star is filled and tinted amber only when an entry
                                        // exists with favorite set.
                                        Icon(
                                            if (contact?.favorite == true) Icons.Filled.Star else Icons.Filled.StarBorder, 
                                            null, 
                                            tint = if (contact?.favorite == true) Color(0xFFFFC107) else colors.textTertiary
                                        )
                                    }
                                    // Three cases: no entry and no pending request gives the
                                    // request button, no entry with a pending request gives the
                                    // pill, and any existing entry, blocked or not, gives the chat
                                    // button.
                                    if (contact == null && !requestSent) {
                                        DlPrimaryButton(
                                            text = stringResource(R.string.contacts_add_cd),
                                            onClick = { onSendContactRequest(user) },
                                            modifier = Modifier
                                                .testTag("request_contact_button_${user.userId}")
                                                .height(36.dp),
                                            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
                                        )
                                    } else if (contact == null && requestSent) {
                                        DlStatusPill(
                                            text = stringResource(R.string.common_pending),
                                            color = colors.statusAway
                                        )
                                    } else {
                                        IconButton(
                                            onClick = { onOpenDirectChat(user) },
                                            modifier = Modifier.testTag("open_contact_chat_${user.userId}"),
                                        ) {
                                            Icon(Icons.Filled.Chat, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
                                        }
                                    }
                                }
                            }
                        )
                    }
                }
            }
        }
    }

    // Composed outside the Column as an overlay. The contact is looked up again on each
    // recomposition, so the block label follows the latest contacts list.
    selectedProfile?.let { user ->
        val contact = contactByUid[user.userId]
        // With the caller's profile, both fingerprints go to computeSharedSafetyNumber in the
        // order own then other; without a profile, the other user's raw fingerprint is shown
        // instead.
        val safety = if (profile != null) {
            CryptoIdentityHelper.computeSharedSafetyNumber(profile.publicKeyFingerprint, user.publicKeyFingerprint)
        } else {
            user.publicKeyFingerprint
        }
        // Tapping outside or pressing back clears selectedProfile, which removes the dialog.
        AlertDialog(
            onDismissRequest = { selectedProfile = null },
            title = { Text(user.displayName) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        DlAvatar(
                            name = user.displayName,
                            accent = user.avatarColor,
                            avatarBase64 = user.photoDataBase64,
                            size = 52.dp,
                        )
                        Spacer(Modifier.width(12.dp))
                        Column {
                            Text(
                                "@${user.username}",
                                color = MaterialTheme.colorScheme.primary,
                                style = MaterialTheme.typography.titleMedium,
                            )
                            // Shows the user's keyVersion, so a changed key can be noticed next to
                            // the safety string.
                            Text(
                                text = stringResource(R.string.contacts_key_version, user.keyVersion),
                                style = MaterialTheme.typography.labelSmall,
                                color = colors.textSecondary,
                            )
                        }
                    }
                    
                    // Legion membership badge
                    if (user.legionVerificationStatus.equals("verified", true) || !user.legionMemberNumber.isNullOrBlank()) {
                        // A blank member number falls back to "DL" and a blank primary unit falls
                        // back to the badge string, so the label always has two parts.
                        DlStatusPill(
                            text = stringResource(R.string.contacts_legion_member, user.legionMemberNumber.orEmpty().ifBlank { "DL" }, user.legionPrimaryUnit.orEmpty().ifBlank { stringResource(R.string.contacts_legion_badge) }),
                            color = MaterialTheme.colorScheme.primary
                        )
                    }

                    // The bio line is left out when blank or whitespace only.
                    if (user.bio.isNotBlank()) Text(user.bio, style = MaterialTheme.typography.bodyMedium)
                    
                    // Safety number card
                    Surface(
                        shape = RoundedCornerShape(12.dp), 
                        color = colors.surfaceElevated, 
                        border = BorderStroke(1.dp, colors.hairline)
                    ) {
                        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Filled.QrCode2, null, Modifier.size(26.dp), tint = MaterialTheme.colorScheme.primary)
                            Spacer(Modifier.width(10.dp))
                            Column {
                                Text(
                                    text = stringResource(R.string.contacts_safety_label),
                                    style = MaterialTheme.typography.labelSmall,
                                    color = colors.textSecondary
                                )
                                // Shows the string computed above, either the shared value or the
                                // raw fingerprint.
                                Text(safety, style = MaterialTheme.typography.labelMedium)
                            }
                        }
                    }

                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // One button both blocks and unblocks; its label follows the current
                        // blocked flag, and the dialog closes right after the callback runs.
                        OutlinedButton(
                            onClick = { onToggleBlock(user, contact); selectedProfile = null }, 
                            modifier = Modifier.weight(1f)
                        ) {
                            Icon(Icons.Filled.Block, null, Modifier.size(16.dp), tint = colors.statusBusy)
                            Spacer(Modifier.width(4.dp))
                            Text(
                                if (contact?.blocked == true) stringResource(R.string.contacts_unblock) else stringResource(R.string.contacts_block),
                                color = colors.statusBusy
                            )
                        }
                        // Unlike the list row, which shows chat only for existing entries, this
                        // button opens a chat for any selected user.
                        Button(
                            onClick = { onOpenDirectChat(user); selectedProfile = null },
                            modifier = Modifier.weight(1f),
                        ) {
                            Text(stringResource(R.string.contacts_message_cta))
                        }
                    }
                }
            },
            confirmButton = {
                Row {
                    // Splits the trimmed display name on runs of whitespace into at most two
                    // parts. For example "Mary Ann Lee" gives first "Mary" and last "Ann Lee", a
                    // single word leaves the last name empty, and a blank name gives two empty
                    // strings. The profile dialog is closed before the other opens.
                    TextButton(onClick = {
                        val nameParts = user.displayName.trim().split("\\s+".toRegex(), limit = 2)
                        textlkFirstName = nameParts.getOrElse(0) { "" }
                        textlkLastName = nameParts.getOrElse(1) { "" }
                        selectedProfile = null
                        showTextlkDialog = true
                    }) {
                        Icon(Icons.Filled.Call, null, Modifier.size(16.dp))
                        Spacer(Modifier.width(4.dp))
                        Text("TEXT.LK")
                    }
                    // Only clears the selection; no callback is called.
                    TextButton(onClick = { selectedProfile = null }) { Text(stringResource(R.string.common_close)) }
                }
            },
        )
    }

    // Dismiss only clears the flag, so the names stay until the next opening overwrites them.
    if (showTextlkDialog) {
        TextLkContactsDialog(
            initialFirstName = textlkFirstName,
            initialLastName = textlkLastName,
            onDismiss = { showTextlkDialog = false }
        )
    }
}
