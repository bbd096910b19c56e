/*
 * Draws one join-request row for an indexed lazy list. It resolves the applicant's uid to a
 * profile among all users, then shows an avatar, the name and two buttons. Both buttons call the
 * same approval callback with that resolved profile, true to approve and false to reject.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.data.model.UserProfile
import com.example.ui.components.DlAvatar
import com.example.ui.theme.DlTokens

/** Applicant row content lambda (captured dependencies). */
internal class ApplicantRowContent(
    private val items: List<String>,
    private val allUsers: List<UserProfile>,
    private val tokens: DlTokens,
    private val onApproveJoinRequest: (UserProfile, Boolean) -> Unit
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The index picks the applicant uid. A uid missing from allUsers gets a placeholder: a
        // twelve-character uid displays its first eight characters, and a shorter one displays in
        // full.
        val uid = items[index]
        // Unknown applicants fall back to a placeholder profile named after the uid prefix
        val u = allUsers.find { it.userId == uid }
            ?: UserProfile(userId = uid, displayName = uid.take(8))
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            DlAvatar(name = u.displayName, size = 34.dp)
            Spacer(Modifier.width(10.dp))
            // With weight(1f), the name takes whatever width the avatar and buttons leave, which
            // pushes both buttons to the row's end.
            Text(
                u.displayName,
                color = tokens.textPrimary,
                modifier = Modifier.weight(1f)
            )
            // Sends the resolved profile, so the placeholder is passed when the uid was not found.
            IconButton(onClick = { onApproveJoinRequest(u, true) }) {
                ComposableSingletonsChatInfoSheetKt.ApproveIcon()
            }
            // Same callback, with false meaning reject.
            IconButton(onClick = { onApproveJoinRequest(u, false) }) {
                ComposableSingletonsChatInfoSheetKt.DeclineIcon()
            }
        }
    }
}
