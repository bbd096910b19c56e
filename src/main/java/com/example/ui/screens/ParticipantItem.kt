/*
 * Renders one chat member row in a lazy list. ParticipantItem is invoked with an index into items
 * and looks up that uid's name and role flags in chat. It then shows an avatar, the name, admin
 * and muted pills and, for admins only, moderation buttons. The buttons only pass the uid to the
 * supplied callbacks. The row keeps no state and reads chat on every composition, so role changes
 * appear once the caller recomposes with an updated ChatRoom.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.data.model.ChatRoom
import com.example.data.model.UserProfile
import com.example.ui.components.DlAvatar
import com.example.ui.components.DlStatusPill
import com.example.ui.theme.DlTokens

/**
 * Used as item content indexed by position, so index must lie in 0 until items.size.
 */
internal class ParticipantItem(
    private val items: List<String>,
    private val chat: ChatRoom,
    private val allUsers: List<UserProfile>,
    private val isAdmin: Boolean,
    private val myUid: String,
    private val onToggleRestrictedUid: (String) -> Unit,
    private val onPromoteAdmin: (String) -> Unit,
    private val onRemoveMember: (String) -> Unit,
    private val tokens: DlTokens,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // items holds participant uids, and an index outside its bounds throws.
        val uid = items[index]
        // Stored participant name, then the user's profile name, then a shortened uid
        val name = chat.participantNames[uid] ?: allUsers.firstOrNull { it.userId == uid }?.displayName ?: uid.take(8)
        // Flags come from separate uid sets, so a uid in both sets shows both pills.
        val isAdminPart = uid in chat.adminUids
        val isRestricted = uid in chat.restrictedUids
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            DlAvatar(name = name, size = 36.dp)
            Spacer(modifier = Modifier.width(10.dp))
            // Weight 1f gives the name column the leftover width, which pushes any buttons to the
            // row's end.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    name,
                    style = MaterialTheme.typography.bodyLarge,
                    color = tokens.textPrimary,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    if (isAdminPart) DlStatusPill(text = stringResource(R.string.info_pill_admin), color = MaterialTheme.colorScheme.primary)
                    if (isRestricted) DlStatusPill(text = stringResource(R.string.info_pill_muted), color = tokens.statusBusy)
                }
            }
            // This row never offers actions on the viewer's own entry or the owner's, and shows
            // none to non-admins.
            if (isAdmin && uid != myUid && uid != chat.ownerId) {
                // The same callback serves mute and unmute; only the label follows isRestricted.
                TextButton(onClick = ToggleRestrictedAction(onToggleRestrictedUid, uid)) { with(RestrictedButtonLabel(isRestricted)) { invoke() } }
                // Promote is hidden once the uid is in adminUids, and no demote button exists
                // here.
                if (!isAdminPart) {
                    TextButton(onClick = PromoteAdminAction(onPromoteAdmin, uid)) { Text(stringResource(R.string.info_promote)) }
                }
                TextButton(onClick = RemoveMemberAction(onRemoveMember, uid)) { Text(stringResource(R.string.common_remove), color = MaterialTheme.colorScheme.error) }
            }
        }
    }
}
