/*
 * Inner content of a bot row in the developer portal: name, handle, privacy label and state, with
 * buttons to open the bot console and to enable or disable the bot.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.example.data.model.BotPrivacyMode
import com.example.data.model.BotProfile
import com.example.ui.components.DlStatusPill
import com.example.ui.theme.DlTokens

/**
 * Draws the bot row as a column of text lines, a status pill and a row of two buttons. Nothing
 * here keeps local state, so what it shows changes only when a new profile is passed in. The
 * console callback receives nothing, while the toggle callback receives the whole profile.
 */
@Composable
internal fun BotProfileDetails(
    profile: BotProfile,
    tokens: DlTokens,
    onOpenBotConsole: () -> Unit,
    onToggleBotEnabled: (BotProfile) -> Unit
) {
    Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Shows the display name with the handle in parentheses, for example "Echo (@echo_bot)".
        Text("${profile.name} (@${profile.username})", color = tokens.textPrimary, style = MaterialTheme.typography.titleSmall)
        // Turns the raw privacyMode string into a label through BotPrivacyMode.fromRaw, then
        // appends the event count, for example "<label> · 12 events".
        Text(
            "${BotPrivacyMode.fromRaw(profile.privacyMode).label} · ${profile.eventCount} events",
            color = tokens.textSecondary,
            style = MaterialTheme.typography.bodySmall
        )
        // Uses statusOnline for an enabled bot and statusAway for a disabled one.
        DlStatusPill(
            text = if (profile.enabled) "Enabled" else "Disabled",
            color = if (profile.enabled) tokens.statusOnline else tokens.statusAway
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Both test tags include the username so each row's buttons can be found on their own.
            // Two rows with the same username would share a tag.
            OutlinedButton(onClick = onOpenBotConsole, modifier = Modifier.testTag("open_bot_console_${profile.username}")) {
                Text("Bot console")
            }
            OutlinedButton(onClick = { onToggleBotEnabled(profile) }, modifier = Modifier.testTag("toggle_bot_${profile.username}")) {
                // Names the action the tap asks for, which is the opposite of the current state.
                Text(if (profile.enabled) "Disable" else "Enable")
            }
        }
    }
}
