/*
 * Draws one contact row inside a lazy list from data and callbacks that the class receives at
 * construction. ContactRow looks up the user at the given index, finds that user's ContactEntry by
 * userId and checks whether an outgoing request is pending. Those three values decide which action
 * buttons appear. A tap on the row body only writes the user into the shared inspectingUser state.
 * The buttons pass the user, and for favorites the contact entry too, to the matching callback.
 * Callers must invoke ContactRow from a LazyItemScope, with an index valid for items.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.example.R
import com.example.data.model.ContactEntry
import com.example.data.model.OnlineStatus
import com.example.data.model.UserProfile
import com.example.ui.components.DlAvatar
import com.example.ui.components.DlHairlineDivider
import com.example.ui.components.localizedLabel
import com.example.ui.theme.DlSpacing
import com.example.ui.theme.DlTokens

/**
 * Renders one full-width contact list row: avatar, name + @handle + online state,
 * a favorite toggle, an optional contact-request action and a message action.
 */
private class ContactRowContent(
    private val items: List<UserProfile>,
    private val contactByUid: Map<String, ContactEntry>,
    private val pendingOutgoingUids: Set<String>,
    private val inspectingUser: MutableState<UserProfile?>,
    private val onToggleFavorite: (UserProfile, ContactEntry?) -> Unit,
    private val onSendContactRequest: (UserProfile) -> Unit,
    private val onOpenDirectChat: (UserProfile) -> Unit,
    private val tokens: DlTokens
) {
    @Composable
    internal fun LazyItemScope.ContactRow(index: Int) {
        // items[index] throws if the index is out of range, so the index must come from a lazy
        // list built over this same items list.
        val user = items[index]
        // A null entry means the user is not a contact. That one value picks the favorite icon
        // state and decides whether the request button appears.
        val contact = contactByUid[user.userId]
        val isPendingOut = user.userId in pendingOutgoingUids
        // Verified by status, or by holding a Legion member number.
        val isVerified = user.legionVerificationStatus.equals("verified", ignoreCase = true) ||
            !user.legionMemberNumber.isNullOrBlank()
        // Keying remember on user keeps the same click lambda across recompositions and replaces
        // it only when the row shows a different user.
        val openProfile = remember(user) { { inspectingUser.value = user } }
        Column(
            Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.surface)
                .clickable(onClick = openProfile)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = DlSpacing.base, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                DlAvatar(
                    user.displayName, user.avatarColor, user.photoDataBase64,
                    status = if (user.showOnline) user.onlineStatus else null, size = 46.dp
                )
                Spacer(Modifier.width(12.dp))
                // weight(1f) gives the text column all the width left over, so the fixed-size icon
                // buttons on the right keep their space.
                Column(Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(user.displayName, color = tokens.textPrimary, style = MaterialTheme.typography.titleMedium)
                        if (isVerified) {
                            Spacer(Modifier.width(5.dp))
                            Icon(
                                Icons.Filled.Verified,
                                contentDescription = stringResource(R.string.contacts_legion_badge),
                                tint = MaterialTheme.colorScheme.primary,
                                modifier = Modifier.size(16.dp)
                            )
                        }
                    }
                    // The raw onlineStatus string first goes through OnlineStatus.fromRaw and then
                    // becomes a localized label. The text never shows the stored value directly.
                    Text(
                        "@${user.username}" +
                            if (user.showOnline) " · ${OnlineStatus.fromRaw(user.onlineStatus).localizedLabel()}" else "",
                        color = tokens.textSecondary, style = MaterialTheme.typography.bodySmall
                    )
                }
                // Contact is part of the key, so the click passes the current entry after it
                // changes. For a non-contact the entry is null.
                val toggleFavorite = remember(onToggleFavorite, user, contact) {
                    { onToggleFavorite(user, contact) }
                }
                IconButton(onClick = toggleFavorite) {
                    FavoriteIconContent(contact, tokens)
                }
                // Contact request: only for users who aren't contacts yet and have
                // no outgoing request pending.
                if (contact == null && !isPendingOut) {
                    // This remember runs only while the button is visible. When the user becomes a
                    // contact or a request starts pending, it leaves the composition.
                    val sendRequest = remember(onSendContactRequest, user) { { onSendContactRequest(user) } }
                    IconButton(onClick = sendRequest) {
                        SendRequestIcon()
                    }
                }
                val openChat = remember(onOpenDirectChat, user) { { onOpenDirectChat(user) } }
                // Adding userId to the test tag makes each row's message button tag unique within
                // the list.
                IconButton(onClick = openChat, modifier = Modifier.testTag("message_contact_${user.userId}")) {
                    MessageIcon()
                }
            }
            // The 74.dp start inset is a fixed number. It does not follow changes to the avatar
            // size, the spacer width or DlSpacing.base.
            DlHairlineDivider(Modifier.padding(start = 74.dp))
        }
    }
}
