/*
 * Renders one row of the contact-request list as a lazy-list item content function: given an
 * index, it reads that ContactRequest and decides direction by comparing receiverId with myUid.
 * The row shows the other party's avatar, name and a subtitle. Incoming pending requests get
 * accept and decline buttons that pass true or false to onRespondContactRequest, and every other
 * row shows a status pill. A hairline divider closes each row.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.example.R
import com.example.data.model.ContactRequest
import com.example.ui.components.DlAvatar
import com.example.ui.components.DlHairlineDivider
import com.example.ui.components.DlStatusPill
import com.example.ui.theme.DlSpacing
import com.example.ui.theme.DlTokens

class ContactsScreenItemContent(
    private val items: List<ContactRequest>,
    private val myUid: String,
    private val onRespondContactRequest: (ContactRequest, Boolean) -> Unit,
    private val tokens: DlTokens
) {
    @Composable
    operator fun invoke(
        parent: LazyItemScope,
        index: Int
    ) {
        // The index must be within items, so the lazy list's item count has to match items.size.
        val request = items[index]
        // Any request where the current user is not the receiver is treated as outgoing.
        val isIncoming = request.receiverId == myUid
        // Status is uppercased before matching, so "accepted" still gets the accept label;
        // anything else, including an empty status, falls back to pending.
        val statusText = when (request.status.uppercase()) {
            "ACCEPTED" -> stringResource(R.string.common_accept)
            "DECLINED" -> stringResource(R.string.common_decline)
            else -> stringResource(R.string.common_pending)
        }
        
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.surface)
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = DlSpacing.base, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The avatar and title always name the other party: the sender for incoming
                // requests and the receiver for outgoing ones.
                DlAvatar(
                    name = if (isIncoming) request.senderName else request.receiverName,
                    size = 44.dp
                )
                Spacer(Modifier.width(12.dp))
                // weight(1f) gives the text column the leftover width, which keeps the buttons or
                // pill at the end of the row.
                Column(Modifier.weight(1f)) {
                    Text(
                        text = if (isIncoming) request.senderName else request.receiverName,
                        style = MaterialTheme.typography.titleMedium
                    )
                    Text(
                        text = if (isIncoming) {
                            // Incoming rows show the sender's username, while outgoing rows show
                            // the status label computed above.
                            stringResource(R.string.contacts_incoming, request.senderUsername)
                        } else {
                            stringResource(R.string.contacts_outgoing, statusText)
                        },
                        style = MaterialTheme.typography.bodySmall,
                        color = tokens.textSecondary
                    )
                }
                // This check uppercases the status before matching, the same step used for the
                // label.
                if (isIncoming && request.status.uppercase() == "PENDING") {
                    // true means accept and false means decline, for the same request object.
                    IconButton(onClick = { onRespondContactRequest(request, true) }) {
                        Icon(Icons.Default.Check, null, tint = tokens.statusOnline)
                    }
                    IconButton(onClick = { onRespondContactRequest(request, false) }) {
                        Icon(Icons.Default.Close, null, tint = tokens.statusBusy)
                    }
                } else {
                    // Covers outgoing requests and incoming ones already answered, showing the
                    // same label as statusText.
                    DlStatusPill(statusText)
                }
            }
            // Placed in the Column after the Row, the divider is inset 72dp from the start, so it
            // does not span the row's leading edge.
            DlHairlineDivider(Modifier.padding(start = 72.dp))
        }
    }
}
