/*
 * Renders the body of the linked-devices focal card: a header, two buttons that open pairing
 * flows, and a confirmation trigger. When a pairing challenge is present, it also shows a
 * countdown card for that challenge. The function owns no state of its own. It only writes the
 * caller's MutableState flags (showPairingQr, showImportPairing, showCancelPairingConfirm), which
 * the caller reacts to. It reads nowMs during composition, so each update to that clock recomposes
 * the card and refreshes the countdown. All expiry-dependent styling comes from one derived value,
 * remainingSeconds.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.core.QrCodeUtils
import com.example.data.repository.CreatedPairingChallenge
import com.example.ui.components.DlPrimaryButton
import com.example.ui.components.DlSecondaryButton
import com.example.ui.components.DlStatusPill
import com.example.ui.components.formatDuration
import com.example.ui.theme.DlRadius
import com.example.ui.theme.DlSpacing
import com.example.ui.theme.DlTokens

// Focal card content: offers the pairing QR actions and, while a challenge is active,
// shows its QR code, expiry status and copy/cancel controls.
@Composable
private fun ColumnScope.LinkedDevicesFocalCardContent(
    tokens: DlTokens,
    challenge: CreatedPairingChallenge?,
    showPairingQr: MutableState<Boolean>,
    showImportPairing: MutableState<Boolean>,
    showCancelPairingConfirm: MutableState<Boolean>,
    nowMs: MutableLongState,
    clipboard: ClipboardManager,
    onCancelPairingChallenge: (CreatedPairingChallenge) -> Unit
) {
    // The header row places the icon and title on a shared vertical center, with the icon tinted
    // by the theme's primary color.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(
            imageVector = Icons.Filled.Devices,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.primary
        )
        Spacer(Modifier.width(8.dp))
        Text(
            stringResource(R.string.devices_hub_title),
            style = MaterialTheme.typography.titleMedium
        )
    }
    Text(
        stringResource(R.string.devices_hub_desc),
        style = MaterialTheme.typography.bodySmall,
        color = tokens.textSecondary,
        modifier = Modifier.padding(top = 4.dp, bottom = 12.dp)
    )

    // Both action buttons take weight(1f) inside the row, so they split the width equally whatever
    // their label lengths. Each one only flips its caller-owned flag to true and shows no dialog
    // itself.
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        DlPrimaryButton(
            stringResource(R.string.devices_link_qr_btn),
            { showPairingQr.value = true },
            modifier = Modifier
                .weight(1f)
                .testTag("generate_pairing_qr_button"),
            leadingIcon = Icons.Filled.QrCode2
        )
        DlSecondaryButton(
            stringResource(R.string.devices_scan_qr_btn),
            { showImportPairing.value = true },
            Modifier
                .weight(1f)
                .testTag("scan_pairing_qr_button"),
            leadingIcon = Icons.Filled.QrCodeScanner
        )
    }

    // This button always shows, even without a challenge. It only raises showCancelPairingConfirm
    // and leaves any cancelling to whoever observes that flag.
    TextButton(
        onClick = { showCancelPairingConfirm.value = true },
        modifier = Modifier.align(Alignment.End)
    ) { Text(stringResource(R.string.common_cancel)) }

    // The whole QR card is skipped when challenge is null, so none of the expiry math or bitmap
    // work runs without an active challenge.
    challenge?.let { generated ->
        val nowEpochMs = nowMs.longValue
        // Integer division truncates toward zero. With expiry 95,500 ms ahead, this gives 95
        // seconds. With expiry 700 ms ahead, it gives 0, so the card already reads as expired.
        // Past expiry, the negative result is clamped to 0.
        val remainingSeconds = ((generated.expiresAtEpochMs - nowEpochMs) / 1000L).coerceAtLeast(0L)
        // The bitmap is remembered with qrUri as the key, so it is rebuilt only when the URI
        // changes, not on every clock tick. The result may be null, which the check before drawing
        // handles.
        val qrBitmap = remember(generated.qrUri) {
            QrCodeUtils.generateQrBitmap(generated.qrUri, 420)
        }
        // The border color follows remainingSeconds: statusOnline while time remains, statusBusy
        // once it reaches zero, both at half alpha.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .testTag("active_pairing_qr_card"),
            shape = RoundedCornerShape(14.dp),
            color = MaterialTheme.colorScheme.surface,
            border = BorderStroke(
                1.dp,
                (if (remainingSeconds > 0L) tokens.statusOnline else tokens.statusBusy)
                    .copy(alpha = 0.5f)
            )
        ) {
            Column(
                modifier = Modifier.padding(14.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The pill switches between a formatted countdown and the expired label on the
                // same remainingSeconds > 0 test that the border uses, so the two always agree.
                DlStatusPill(
                    text = if (remainingSeconds > 0L) {
                        stringResource(
                            R.string.devices_expires_in,
                            formatDuration(remainingSeconds)
                        )
                    } else {
                        stringResource(R.string.common_expired)
                    },
                    color = if (remainingSeconds > 0L) tokens.statusOnline else tokens.statusBusy
                )
                // The QR is drawn only when a bitmap exists and time remains, so an expired
                // challenge keeps its card but hides its code. The 164.dp image sits inside a
                // 180.dp clipped, padded box.
                if (qrBitmap != null && remainingSeconds > 0L) {
                    Box(
                        modifier = Modifier
                            .size(180.dp)
                            .clip(RoundedCornerShape(DlRadius.md))
                            .background(tokens.qrCanvas)
                            .padding(DlSpacing.sm),
                        contentAlignment = Alignment.Center
                    ) {
                        Image(
                            bitmap = qrBitmap.asImageBitmap(),
                            contentDescription = stringResource(R.string.devices_qr_cd),
                            modifier = Modifier.size(164.dp)
                        )
                    }
                }
                // Only the first 12 characters of sessionId are shown. A shorter id is shown
                // whole.
                Text(
                    text = stringResource(
                        R.string.devices_session_id_prefix,
                        generated.sessionId.take(12)
                    ),
                    style = MaterialTheme.typography.labelSmall,
                    color = tokens.textSecondary
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Copy puts the full qrUri on the clipboard, not the shortened session id
                    // shown above it.
                    OutlinedButton(onClick = {
                        clipboard.setText(AnnotatedString(generated.qrUri))
                    }) { Text(stringResource(R.string.common_copy)) }
                    // Unlike the header cancel button, this one calls onCancelPairingChallenge
                    // directly with the current challenge, without going through the confirmation
                    // flag.
                    TextButton(onClick = { onCancelPairingChallenge(generated) }) {
                        Text(stringResource(R.string.common_cancel), color = tokens.statusBusy)
                    }
                }
            }
        }
    }
}
