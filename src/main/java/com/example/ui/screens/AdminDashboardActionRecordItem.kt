/*
 * Renders one moderation action record as a single line of small, secondary-colored text for a
 * lazy list; the index picks the record from items, so it must lie within the list.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.example.data.model.ModerationActionRecord
import com.example.ui.theme.DlTokens

class AdminDashboardActionRecordItem(
val items: List<ModerationActionRecord>,
val tokens: DlTokens
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override operator fun invoke(scope: LazyItemScope, index: Int) {
        val action = items[index]
        // targetUid.take(8) shows at most its first eight characters, so a shorter uid appears
        // whole.
        Text(
            text = "${action.actionType} on ${action.targetUid.take(8)} by ${action.actorRole}: ${action.notes}",
            color = tokens.textSecondary,
            style = MaterialTheme.typography.labelSmall
        )
    }
}
