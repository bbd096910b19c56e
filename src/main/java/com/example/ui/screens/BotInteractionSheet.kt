/*
 * Shows a modal bottom sheet where the user picks one of the given bots, reads its profile, and
 * sends it slash commands, either from the bot's command chips or from a free-text field. The
 * selected bot id and the typed command are the only local state. Commands are never run here:
 * both send paths pass the selected profile and the command string to onDispatchCommand. The reply
 * pair and the event list come from the caller, so what the sheet shows after a send depends on
 * the caller recomposing it with new values.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.SmartToy
import androidx.compose.material3.AssistChip
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.example.data.model.BotCommandSpec
import com.example.data.model.BotEventRecord
import com.example.data.model.BotPrivacyMode
import com.example.data.model.BotProfile
import com.example.ui.components.DlFocalCard
import com.example.ui.components.DlHairlineDivider
import com.example.ui.components.DlStatusPill
import com.example.ui.components.DlTextField
import com.example.ui.theme.DlSpacing
import com.example.ui.theme.LocalDlTokens
import kotlin.text.removePrefix

/**
 * Bottom sheet that renders the bots, their slash-command chips, and the
 * last reply.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BotInteractionSheet(
    bots: List<BotProfile>,
    recentEvents: List<BotEventRecord>,
    reply: Pair<String, String>?,
    onDispatchCommand: (BotProfile, String) -> Unit,
    onDismiss: () -> Unit
) {
    val tokens = LocalDlTokens.current
    // The remember call is keyed on the bots list, so a new list that is not equal to the old one
    // resets the selection to the first bot's id. An empty list resets it to the empty string.
    var selectedId by remember(bots) { mutableStateOf(bots.firstOrNull()?.id ?: "") }
    // The typed command has no key, so it survives bot switches and new bot lists, and starts as
    // "/start".
    var commandText by remember { mutableStateOf("/start") }
    // If selectedId matches no bot, for example after the first bot is removed, this falls back to
    // the first bot. Given bots [a, b] and selectedId "c", selected is a. It is null only when
    // bots is empty.
    val selected = bots.firstOrNull { it.id == selectedId } ?: bots.firstOrNull()

    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = DlSpacing.base, vertical = 8.dp)
                .testTag("bot_interaction_sheet"),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        imageVector = Icons.Filled.SmartToy,
                        contentDescription = null,
                        tint = MaterialTheme.colorScheme.primary
                    )
                    Text(
                        text = "DL Bot Console",
                        style = MaterialTheme.typography.titleLarge,
                        color = tokens.textPrimary
                    )
                }
                // The count is the size of the list passed in. It is labelled active without
                // checking any per-bot status.
                DlStatusPill(text = "${bots.size} active", color = tokens.statusOnline)
            }

            // With no bots, only this hint card is shown. The chips, input, reply card and event
            // list all sit in the else branch, so a non-null reply or any events are not shown in
            // that case.
            if (bots.isEmpty()) {
                DlFocalCard {
                    Text(
                        text = "No active bots registered yet. Create a bot inside DL Developers in Settings to interact with commands like /start and /help.",
                        style = MaterialTheme.typography.bodySmall,
                        color = tokens.textSecondary
                    )
                }
            } else {
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Highlighting compares against selected rather than selectedId, so when
                    // selection has fallen back to the first bot, that chip still shows as
                    // selected.
                    bots.forEach { bot ->
                        FilterChip(
                            selected = bot.id == selected?.id,
                            onClick = { selectedId = bot.id },
                            label = { Text("@${bot.username}") },
                            modifier = Modifier.testTag("bot_chip_${bot.username}")
                        )
                    }
                }

                // Given the fallback above, selected is non-null whenever bots is non-empty. The
                // check still lets the compiler treat selected as non-null in the lambdas below.
                if (selected != null) {
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                        color = tokens.surfaceElevated,
                        border = BorderStroke(1.dp, tokens.hairline)
                    ) {
                        Column(
                            modifier = Modifier.padding(12.dp),
                            verticalArrangement = Arrangement.spacedBy(4.dp)
                        ) {
                            Text(
                                text = selected.name,
                                style = MaterialTheme.typography.titleMedium,
                                color = tokens.textPrimary
                            )
                            // The raw privacy value is mapped to a display label through fromRaw.
                            // Scopes are joined with ", ", so an empty scope list renders as
                            // "Scopes: " with nothing after it.
                            Text(
                                text = "Privacy: ${
                                    BotPrivacyMode.fromRaw(selected.privacyMode).label
                                } · Scopes: ${selected.scopes.joinToString(", ")}",
                                style = MaterialTheme.typography.labelSmall,
                                color = tokens.textSecondary
                            )
                            // A blank description, including whitespace only, adds no line at all
                            // instead of an empty text row.
                            if (selected.description.isNotBlank()) {
                                Text(
                                    text = selected.description,
                                    style = MaterialTheme.typography.bodySmall,
                                    color = tokens.textSecondary
                                )
                            }
                        }
                    }

                    Row(
                        modifier = Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        // A chip tap copies its command into the input field and dispatches it at
                        // once, through the same callback as the Send button. The test tag drops
                        // one leading slash, so "/help" becomes "bot_cmd_help", while a command
                        // without a slash keeps its full text.
                        selected.commands.forEach { cmd: BotCommandSpec ->
                            AssistChip(
                                onClick = {
                                    commandText = cmd.command
                                    onDispatchCommand(selected, cmd.command)
                                },
                                label = { Text(cmd.command) },
                                modifier = Modifier.testTag("bot_cmd_${cmd.command.removePrefix("/")}")
                            )
                        }
                    }

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // weight(1f) lets the field take all the row width that the send button
                        // leaves over.
                        DlTextField(
                            value = commandText,
                            onValueChange = { commandText = it },
                            placeholder = "Slash command or callback",
                            modifier = Modifier
                                .weight(1f)
                                .testTag("bot_command_input")
                        )
                        IconButton(
                            onClick = {
                                // Blank input is not dispatched
                                if (commandText.isNotBlank()) {
                                    // The text is sent exactly as typed, with no trimming, so "
                                    // /help " arrives with its spaces. The field is not cleared
                                    // after sending, and neither is it after a chip tap.
                                    onDispatchCommand(selected, commandText)
                                }
                            },
                            modifier = Modifier.testTag("bot_send_command_button")
                        ) {
                            Icon(Icons.Filled.Send, contentDescription = "Send to bot")
                        }
                    }

                    // The reply is not tied to a bot id, so it is shown under whichever bot is
                    // currently selected. first is rendered as the small heading and second as the
                    // body.
                    if (reply != null) {
                        DlFocalCard(
                            modifier = Modifier.testTag("bot_reply_card"),
                            containerColor = MaterialTheme.colorScheme.primaryContainer
                        ) {
                            Text(
                                text = reply.first,
                                style = MaterialTheme.typography.labelMedium,
                                color = MaterialTheme.colorScheme.primary
                            )
                            Spacer(modifier = Modifier.height(4.dp))
                            Text(
                                text = reply.second,
                                style = MaterialTheme.typography.bodyMedium,
                                color = tokens.textPrimary
                            )
                        }
                    }

                    // filter keeps the caller's order and take(3) keeps the first three matches,
                    // so which events count as most recent depends on how the caller sorts the
                    // list. Given five events for this bot, only the first three in list order
                    // appear.
                    val recent = recentEvents.filter { it.botId == selected.id }.take(3)
                    // When the selected bot has no events, the divider and heading are skipped
                    // too, not just the rows.
                    if (recent.isNotEmpty()) {
                        DlHairlineDivider()
                        Text(
                            text = "Recent Bot Events",
                            style = MaterialTheme.typography.labelMedium,
                            color = tokens.textSecondary
                        )
                        // Each event becomes one line reading "command → responseText".
                        recent.forEach { ev ->
                            Text(
                                text = "${ev.command} → ${ev.responseText}",
                                style = MaterialTheme.typography.bodySmall,
                                color = tokens.textSecondary
                            )
                        }
                    }
                }
            }

            // The spacer sits outside the bots branch, so it adds 16 dp under the content in both
            // the empty and the populated sheet.
            Spacer(modifier = Modifier.height(16.dp))
        }
    }
}
