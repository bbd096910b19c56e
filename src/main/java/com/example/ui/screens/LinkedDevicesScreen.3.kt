/*
 * Draws the linked devices card as one column of three blocks: the device key bundles, the device
 * alerts, and the recent pairing sessions. All data arrives as lists, and the composable keeps no
 * state of its own, so each recomposition redraws straight from its arguments. The only way
 * control leaves this code is the click callback, which passes up an alert id. Marking the alert
 * as read is left to the caller, which must then pass in an updated list. Keys are shown in full,
 * alerts are capped at eight and pairing sessions at five.
 */
package com.example.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.data.model.DeviceKeyBundle
import com.example.data.model.DeviceNotification
import com.example.data.model.DevicePairingSession
import com.example.ui.components.DlHairlineDivider
import com.example.ui.components.DlStatusPill
import com.example.ui.components.formatRelativeTimeLocalized
import com.example.ui.theme.DlSpacing
import com.example.ui.theme.DlTokens

// Card body of the linked devices section: device keys, alerts and recent pairing sessions.
@Composable
private fun LinkedDevicesSectionContent(
    deviceKeys: List<DeviceKeyBundle>,
    tokens: DlTokens,
    alerts: List<DeviceNotification>,
    pairings: List<DevicePairingSession>,
    onNotificationClick: (String) -> Unit,
) {
    // The blocks are separated by hairline dividers and spaced 10dp apart, and the column is
    // padded by the base spacing token.
    Column(
        modifier = Modifier.padding(DlSpacing.base),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                Icons.Filled.Shield,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = tokens.statusOnline,
            )
            Spacer(Modifier.width(8.dp))
            // The count in the header is the full key list size, which always equals the number of
            // rows below, because keys are never capped.
            Text(
                stringResource(R.string.devices_keys_title, deviceKeys.size),
                style = MaterialTheme.typography.titleMedium,
            )
        }
        // An empty key list shows a placeholder line and the alert block does the same, while the
        // pairing block further down is left out entirely when it has nothing to show.
        if (deviceKeys.isEmpty()) {
            Text(
                stringResource(R.string.devices_keys_empty),
                color = tokens.textSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
        } else {
            deviceKeys.forEach { bundle ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // weight(1f) gives the id and fingerprint column all the width that remains,
                    // so the status pill stays pinned to the right edge.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(bundle.deviceId, style = MaterialTheme.typography.labelMedium)
                        Text(
                            "v${bundle.keyVersion} · ${bundle.fingerprint}",
                            color = tokens.textSecondary,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                    // The revoked flag picks the label and the color together: a revoked bundle
                    // gets the revoked text on statusBusy, any other bundle gets the active text
                    // on statusOnline.
                    DlStatusPill(
                        if (bundle.revoked) {
                            stringResource(R.string.common_revoked)
                        } else {
                            stringResource(R.string.common_active)
                        },
                        if (bundle.revoked) tokens.statusBusy else tokens.statusOnline,
                    )
                }
            }
        }
        // This divider is drawn every time, even when both the key list and the alert list are
        // empty.
        DlHairlineDivider()
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                Icons.Filled.Notifications,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
            Spacer(Modifier.width(8.dp))
            // The header counts every alert, but the list below is cut to eight, so twelve alerts
            // show "12" in the header above only eight surfaces.
            Text(
                stringResource(R.string.devices_alerts_title, alerts.size),
                style = MaterialTheme.typography.titleMedium,
            )
        }
        if (alerts.isEmpty()) {
            Text(
                stringResource(R.string.devices_alerts_empty),
                color = tokens.textSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
        } else {
            // take(8) keeps the caller's order, so which eight alerts appear depends entirely on
            // how the caller sorted the list.
            alerts.take(8).forEach { notification ->
                Surface(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .clickable {
                                // Only unread alerts are reported on click.
                                if (!notification.read) {
                                    // Only the id is passed up and nothing here flips the read
                                    // flag, so the highlighted background stays until the caller
                                    // supplies the notification again with read set.
                                    onNotificationClick(notification.id)
                                }
                            },
                    shape = RoundedCornerShape(10.dp),
                    color =
                        if (notification.read) {
                            // Read alerts sit on the elevated surface color, while unread ones use
                            // primaryContainer so they stand out from the rest.
                            tokens.surfaceElevated
                        } else {
                            MaterialTheme.colorScheme.primaryContainer
                        },
                ) {
                    Column(modifier = Modifier.padding(10.dp)) {
                        Text(
                            "${notification.title} · ${
                                formatRelativeTimeLocalized(notification.createdAt)
                            }",
                            style = MaterialTheme.typography.labelMedium,
                        )
                        Text(
                            notification.body,
                            color = tokens.textSecondary,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        }
        // The divider and the section label sit inside this check, so with no sessions the card
        // ends right after the alert block.
        if (pairings.isNotEmpty()) {
            DlHairlineDivider()
            Text(
                stringResource(R.string.devices_recent_pairings),
                color = tokens.textSecondary,
                style = MaterialTheme.typography.labelMedium,
            )
            // At most five sessions are shown, in the caller's order. Tracing the pill: "EXPIRED"
            // gives the expired label on statusBusy, and "expired" gives the same label on the
            // primary color, because the color branch compares the raw status. "PENDING" gives the
            // pending label on the primary color.
            pairings.take(5).forEach { session ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // weight(1f) lets a long device name shrink this text rather than push the
                    // status pill off the row.
                    Text(
                        "${session.targetDeviceName} (${localizedDeviceType(session.targetDeviceType)}) · ${
                            formatRelativeTimeLocalized(session.createdAt)
                        }",
                        modifier = Modifier.weight(1f),
                        color = tokens.textSecondary,
                        style = MaterialTheme.typography.labelSmall,
                    )
                    // Label matches the status case-insensitively; the color uses the raw status.
                    DlStatusPill(
                        when (session.status.uppercase()) {
                            "ACTIVE", "APPROVED" -> stringResource(R.string.common_active)
                            "EXPIRED" -> stringResource(R.string.common_expired)
                            "CANCELLED" -> stringResource(R.string.common_cancel)
                            else -> stringResource(R.string.common_pending)
                        },
                        when (session.status) {
                            "ACTIVE", "APPROVED" -> tokens.statusOnline
                            "EXPIRED", "CANCELLED" -> tokens.statusBusy
                            else -> MaterialTheme.colorScheme.primary
                        },
                    )
                }
            }
        }
    }
}
