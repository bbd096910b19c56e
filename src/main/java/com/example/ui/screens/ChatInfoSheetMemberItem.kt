/*
 * Draws one tappable member row in a lazy list. The user at the index is shown with a 34 dp
 * avatar, a 10 dp gap and a name label. Tapping anywhere on the full-width row runs a click action
 * built from the add-member callback, that user and the shared showAddMember state.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.data.model.UserProfile
import com.example.ui.components.DlAvatar
import com.example.ui.theme.DlTokens

internal class ChatInfoSheetMemberItem(
    private val items: List<UserProfile>,
    private val onAddMember: (UserProfile) -> Unit,
    private val showAddMember: MutableState<Boolean>,
    private val tokens: DlTokens
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val user = items[index]
        // The action is keyed on the callback and the user, so it is rebuilt only when either one
        // changes. showAddMember is left out of the keys because the same state object is captured
        // each time.
        val action = remember(onAddMember, user) {
            AddMemberAction(onAddMember, user, showAddMember)
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = action)
                .padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            DlAvatar(name = user.displayName, size = 34.dp)
            Spacer(Modifier.width(10.dp))
            // For example, displayName "Team Lead" with username "lead" gives the label "Team Lead
            // (@lead)".
            Text(user.displayName + " (@" + user.username + ")", color = tokens.textPrimary)
        }
    }
}
