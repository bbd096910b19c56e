/*
 * Supports the linked-devices screen. Small helpers copy a pairing challenge's QR URI, pass its
 * session id to a callback, or store a chosen session in a shared MutableState. A composable
 * renders the session list. The list and selectSession write to the same MutableState, so whoever
 * owns it sees row clicks as selection changes.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import com.example.data.model.DeviceSession
import com.example.data.repository.CreatedPairingChallenge
import com.example.ui.components.DlHairlineDivider

// Copies the pairing QR URI of the challenge to the clipboard.
private fun copyPairingUri(clipboardManager: ClipboardManager, challenge: CreatedPairingChallenge) {
    // Overwrites any earlier clipboard content with qrUri only; the challenge's sessionId is not
    // copied.
    clipboardManager.setText(AnnotatedString(challenge.qrUri))
}

// Passes the session id of the pairing challenge to the given callback.
internal fun invokeWithChallengeSessionId(action: (String) -> Unit, challenge: CreatedPairingChallenge) {
    action(challenge.sessionId)
}

// Marks the given session as the selected one.
internal fun selectSession(session: DeviceSession, selected: MutableState<DeviceSession?>) {
    // Writing value makes Compose recompose any composable that reads this state.
    selected.value = session
}

// Lists the linked devices, one tagged column per session, separated by hairline dividers.
@Composable
internal fun linkedDeviceListContent(
    sessions: List<DeviceSession>,
    onDetails: (DeviceSession) -> Unit,
    onRevoke: (String) -> Unit,
    selected: MutableState<DeviceSession?>,
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The index is used only to decide whether a divider follows the row.
        sessions.forEachIndexed { index, session ->
            Column(Modifier.testTag("linked_device_item_${session.id}"), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // Every row is drawn unhighlighted, whatever is stored in selected; clicking a row
                // writes that session into selected.
                DeviceSessionRowContent(
                    session = session,
                    isThisDevice = false,
                    onRename = { selected.value = session },
                    onDetail = { onDetails(session) },
                    onRevoke = { onRevoke(session.id) },
                )
                // Dividers go only between rows. With three sessions, lastIndex is 2, so dividers
                // follow rows 0 and 1. An empty list renders an empty column.
                if (index < sessions.lastIndex) DlHairlineDivider()
            }
        }
    }
}
