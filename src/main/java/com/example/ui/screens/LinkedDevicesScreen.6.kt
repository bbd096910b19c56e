/*
 * Renders the body of one linked-device card in Compose, choosing the icon, the status pill's text
 * and colour, and which buttons to show from the session's revoked flag, its connection status and
 * whether it is the current device. The rename, detail and revoke callbacks are passed in and run
 * only on button clicks, and the composable keeps no state of its own. Revoked sessions lose every
 * action and take the busy status colour. The current device keeps rename but never shows detail
 * or revoke.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.TabletAndroid
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.data.model.DeviceSession
import com.example.ui.components.DlStatusPill
import com.example.ui.components.formatRelativeTimeLocalized
import com.example.ui.theme.LocalDlTokens

// One linked-device row: type icon, name with status pill, type/OS line, meta line
// and, for other active devices, the detail and revoke actions.
@Composable
private fun DeviceSessionRowContent(
    session: DeviceSession,
    isThisDevice: Boolean,
    onRename: () -> Unit,
    onDetail: () -> Unit,
    onRevoke: () -> Unit,
) {
    // App-specific colours such as statusBusy and textTertiary come from this composition local
    // rather than the Material colour scheme.
    val tokens = LocalDlTokens.current
    Column(
        modifier = Modifier
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Matching is exact and case-sensitive, so an unknown value or a lowercase "tablet"
            // falls back to the phone icon.
            val icon = when (session.deviceType) {
                "PHONE" -> Icons.Filled.PhoneAndroid
                "TABLET" -> Icons.Filled.TabletAndroid
                "DESKTOP" -> Icons.Filled.Computer
                "WEB" -> Icons.Filled.Language
                else -> Icons.Filled.PhoneAndroid
            }
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(MaterialTheme.colorScheme.primaryContainer),
                contentAlignment = Alignment.Center,
            ) {
                // The icon is decorative, so contentDescription is null because the name and type
                // text carry the meaning.
                Icon(icon, contentDescription = null, tint = if (session.revoked) tokens.statusBusy else MaterialTheme.colorScheme.primary)
            }
            Spacer(Modifier.width(12.dp))
            // The weight gives this column all width left after the icon, which pushes the rename
            // button to the row's end.
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(session.deviceName, color = tokens.textPrimary, style = MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.width(8.dp))
                    // Branch order decides the label. Revoked beats this-device, so a revoked
                    // current session reads "revoked". This-device beats connection status, so the
                    // current device shows its own pill even when connectionStatus is not
                    // "ONLINE".
                    val statusText = when {
                        session.revoked -> stringResource(R.string.common_revoked)
                        isThisDevice -> stringResource(R.string.devices_this_device_pill)
                        session.connectionStatus == "ONLINE" -> stringResource(R.string.status_online)
                        else -> stringResource(R.string.status_offline)
                    }
                    // Follows the same branch order as the label, so the current device always
                    // gets the online colour, whatever its connectionStatus.
                    val color = when {
                        session.revoked -> tokens.statusBusy
                        isThisDevice -> tokens.statusOnline
                        session.connectionStatus == "ONLINE" -> tokens.statusOnline
                        else -> tokens.textSecondary
                    }
                    DlStatusPill(statusText, color)
                }
                val typeStr = localizedDeviceType(session.deviceType)
                // Blank parts are skipped along with their separators. With typeStr "Phone",
                // osName "Android" and browserName "Chrome" this yields "Phone · Android
                // (Chrome)". With a blank osName it yields "Phone (Chrome)".
                val osBrowser = buildString {
                    append(typeStr)
                    if (session.osName.isNotBlank()) append(" · " + session.osName)
                    if (session.browserName.isNotBlank()) append(" (" + session.browserName + ")")
                }
                Text(osBrowser, color = tokens.textSecondary, style = MaterialTheme.typography.bodySmall)
            }
            if (!session.revoked) {
                // The tag appends the session id so tests can find the rename button of a specific
                // row.
                IconButton(onClick = onRename, modifier = Modifier.testTag("rename_device_" + session.id)) {
                    Icon(Icons.Filled.Edit, contentDescription = stringResource(R.string.devices_rename_cd), tint = tokens.textSecondary)
                }
            }
        }

        // The format string receives the first-linked time, the last-active time and the token
        // rotation count, in that order.
        Text(
            stringResource(R.string.devices_meta_line, formatRelativeTimeLocalized(session.firstLinkedAt), formatRelativeTimeLocalized(session.lastActiveAt), session.tokenRotationCount),
            color = if (session.revoked) tokens.statusBusy else tokens.textTertiary,
            style = MaterialTheme.typography.labelSmall,
        )

        // Detail and revoke appear only for other sessions that are still active, so this row
        // never offers to revoke the session in use.
        if (!session.revoked && !isThisDevice) {
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(
                    onClick = onDetail,
                ) { Text(stringResource(R.string.common_details)) }
                // Error container and content colours set the revoke button apart from the neutral
                // outlined details button beside it.
                Button(
                    onClick = onRevoke,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.error,
                        contentColor = MaterialTheme.colorScheme.onError,
                    ),
                ) { Text(stringResource(R.string.devices_revoke_btn)) }
            }
        }
    }
}
