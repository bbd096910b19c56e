/*
 * Renders one moderation case as a card: a header row with category, shortened target uid and a
 * priority pill, optional triage and recommendation lines, and a button that opens the
 * restrictions section for this case's target. The button's action comes from
 * OpenModCaseRestrictions, which writes into the state holders passed in here.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.data.model.ModerationCase
import com.example.ui.components.DlStatusPill
import com.example.ui.theme.DlCrimson
import com.example.ui.theme.DlTokens

@Composable
internal fun ModerationCaseItem(
    modCase: ModerationCase,
    tokens: DlTokens,
    restrictionTargetUid: MutableState<String>,
    activeSection: MutableState<AdminDashboardSection>
) {
    // Keyed only on modCase, so the handler is rebuilt when a different case arrives and otherwise
    // reused across recompositions.
    val openRestrictions = remember(modCase) { OpenModCaseRestrictions(modCase, restrictionTargetUid, activeSection) }
    // The header shows at most the first 8 characters of targetUid, so a 5-character uid shows
    // whole; the pill is crimson only for exactly "HIGH", so "High" or "MEDIUM" get statusAway.
    Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp), content = {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top, content = {
            Text(text = modCase.category.plus(" · ").plus(modCase.targetUid.take(8)), color = tokens.textPrimary, style = MaterialTheme.typography.titleSmall)
            DlStatusPill(text = modCase.priority, color = if (modCase.priority == "HIGH") DlCrimson else tokens.statusAway)
        })
        if (modCase.aiTriageSummary.isNotBlank()) {
            // Blank or whitespace-only summaries are skipped, so the card has no empty line.
            Text(text = modCase.aiTriageSummary, color = tokens.textSecondary, style = MaterialTheme.typography.bodySmall)
        }
        if (modCase.recommendedAction.isNotBlank()) {
            // A value such as "X" renders as "Recommended: X" in the theme's primary color; a
            // blank value renders nothing.
            Text(text = "Recommended: ".plus(modCase.recommendedAction), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall)
        }
        OutlinedButton(onClick = openRestrictions, modifier = Modifier, content = { Text("Restrictions") })
    })
}
