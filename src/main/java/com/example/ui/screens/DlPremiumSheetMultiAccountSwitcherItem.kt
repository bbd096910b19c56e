/*
 * Renders one row of a lazy list of locally stored account slots, looked up by index and compared
 * against the current uid. A tap on a row closes the sheet, first calling the add-or-switch
 * callback unless the row is the current account. Each row shows an avatar and the name. Its
 * secondary line and trailing control depend on whether the row is current. Every row ends with an
 * inset divider.
 */
package com.example.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.core.LocalAccountSlot
import com.example.ui.components.DlAvatar
import com.example.ui.components.DlHairlineDivider
import com.example.ui.components.DlStatusPill
import com.example.ui.theme.DlTokens

/** Item content for the account list of `MultiAccountSwitcherSheet`. */
internal class DlPremiumSheetMultiAccountSwitcherItem(
    private val items: List<LocalAccountSlot>,
    private val currentUid: String?,
    private val onAddOrSwitchAccount: () -> Unit,
    private val onDismiss: () -> Unit,
    private val tokens: DlTokens,
    private val onRemoveLocalSlot: (LocalAccountSlot) -> Unit
) {
    /**
     * The index must lie within items, since items[index] throws otherwise.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val slot = items[index]
        // uid is a non-null String (take is called on it directly), so a null currentUid marks no
        // row as current.
        val isCurrent = slot.uid == currentUid
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(
                    onClick = remember(isCurrent, onAddOrSwitchAccount, onDismiss) {
                        {
                            // Tapping the active account only closes the sheet
                            if (!isCurrent) {
                                onAddOrSwitchAccount()
                            }
                            // Dismissal runs on every tap; for a non-current row it follows the
                            // switch callback.
                            onDismiss()
                        }
                    }
                )
        ) {
            Row(
                modifier = Modifier.padding(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                DlAvatar(name = slot.displayName, size = 38.dp)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(
                        slot.displayName,
                        style = MaterialTheme.typography.titleMedium
                    )
                    // A blank email falls back to the first ten characters of the uid, so the uid
                    // "abcdefghijklmn" shows as "abcdefghij", and a uid shorter than ten shows
                    // whole.
                    Text(
                        "@${slot.username} · ${slot.email.ifBlank { slot.uid.take(10) }}",
                        style = MaterialTheme.typography.labelSmall,
                        color = if (isCurrent) {
                            tokens.statusOnline
                        } else {
                            tokens.textSecondary
                        }
                    )
                }
                // The current row gets a status pill instead of the remove button, so the active
                // slot cannot be removed from its own row.
                if (isCurrent) {
                    DlStatusPill(
                        text = stringResource(R.string.common_active),
                        color = tokens.statusOnline
                    )
                } else {
                    // Keyed on slot and the callback, the remembered lambda is rebuilt when this
                    // row is bound to a different slot, so it never removes a stale one.
                    IconButton(onClick = remember(onRemoveLocalSlot, slot) { { onRemoveLocalSlot(slot) } }) {
                        Icon(
                            Icons.Default.Close,
                            contentDescription = null,
                            tint = tokens.textSecondary
                        )
                    }
                }
            }
            // The 62dp inset is 12dp row padding plus the 38dp avatar plus the 12dp spacer, so the
            // divider starts under the text column.
            DlHairlineDivider(Modifier.padding(start = 62.dp))
        }
    }
}
