/*
 * Renders the linked-devices settings section as one composable: a pairing card, the current
 * device, the other devices with a bulk logout action, a security card, and up to four dialogs.
 * Visibility of every dialog lives in remembered state that LinkedDevicesSection owns and hands to
 * helper composables, which flip it on confirm or cancel. The section never changes data itself;
 * each user action is forwarded through one of the on* callbacks. While a pairing challenge
 * exists, a once-a-second clock state is refreshed and passed to the pairing card content, and
 * small private accessors read and write these states.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.TabletAndroid
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.core.QrCodeUtils
import com.example.data.model.DeviceKeyBundle
import com.example.data.model.DeviceNotification
import com.example.data.model.DevicePairingSession
import com.example.data.model.DeviceSession
import com.example.data.repository.CreatedPairingChallenge
import com.example.ui.components.DlFocalCard
import com.example.ui.components.DlHairlineDivider
import com.example.ui.components.DlPrimaryButton
import com.example.ui.components.DlSecondaryButton
import com.example.ui.components.DlSectionHeader
import com.example.ui.components.DlStatusPill
import com.example.ui.components.DlTextField
import com.example.ui.components.QrScannerDialog
import com.example.ui.components.formatDuration
import com.example.ui.components.formatRelativeTimeLocalized
import com.example.ui.theme.DlRadius
import com.example.ui.theme.DlSpacing
import com.example.ui.theme.DlTokens
import com.example.ui.theme.LocalDlTokens
import kotlinx.coroutines.delay

// Linked devices section: pairing card, current device, other devices,
// security info and the pairing / rename dialogs.
@Composable
fun LinkedDevicesSection(
    currentDeviceId: String,
    devices: List<DeviceSession>,
    pairingSessions: List<DevicePairingSession>,
    deviceKeyBundles: List<DeviceKeyBundle>,
    deviceNotifications: List<DeviceNotification>,
    challenge: CreatedPairingChallenge?,
    onGeneratePairingQr: (String, String, String, String) -> Unit,
    onCancelPairing: (String) -> Unit,
    onConfirmScannedQr: (String) -> Unit,
    onConfirmManualPairing: (String, String) -> Unit,
    onRenameDevice: (String, String) -> Unit,
    onRotateDeviceToken: (DeviceSession) -> Unit,
    onRevokeDevice: (String) -> Unit,
    onRevokeAllOtherDevices: () -> Unit,
    onMarkNotificationRead: (String) -> Unit
) {
    val tokens = LocalDlTokens.current
    // The clipboard manager is used only as an argument to the pairing card content; this section
    // never writes to it directly.
    val clipboard = LocalClipboardManager.current

    // These flags use remember, not rememberSaveable, so an open dialog survives recomposition but
    // is closed again after a configuration change.
    val showQrDialog = remember { mutableStateOf(false) }
    val showScanner = remember { mutableStateOf(false) }
    val showManualPairing = remember { mutableStateOf(false) }
    // A non-null value opens the rename dialog further down, so selecting a device from the
    // current row or from the list is what starts a rename.
    val selectedDevice = remember { mutableStateOf<DeviceSession?>(null) }
    // Seeded once at first composition; after that it changes only through the ticking effect
    // below.
    val nowMs = remember { mutableLongStateOf(System.currentTimeMillis()) }

    // Ticks the clock once a second while a pairing challenge is active.
    LaunchedEffect(challenge?.sessionId) {
        // The effect is keyed on the session id. A new challenge cancels the old loop and starts a
        // fresh one, and a challenge that becomes null cancels the loop and returns at once, which
        // stops the clock.
        if (challenge == null) return@LaunchedEffect
        // The loop never exits by itself; it ends only through cancellation, when the key changes
        // or the section leaves composition.
        while (true) {
            nowMs.longValue = System.currentTimeMillis()
            delay(1_000)
        }
    }

    // If no device matches currentDeviceId, the current-device block is skipped. With duplicate
    // ids, only the first match is shown, yet every device with that id is left out of
    // otherDevices.
    val currentDevice = devices.firstOrNull { it.id == currentDeviceId }
    // Revoked devices stay in this list; they are filtered only when counting active devices
    // below.
    val otherDevices = devices.filter { it.id != currentDeviceId }

    Column(
        verticalArrangement = Arrangement.spacedBy(DlSpacing.base)
    ) {
        DlFocalCard(containerColor = MaterialTheme.colorScheme.primary) {
            // The card's own content scope is passed as the last argument so the helper can lay
            // out its children inside the card.
            LinkedDevicesFocalCardContent(tokens, challenge, showQrDialog, showScanner, showManualPairing, nowMs, clipboard) { invokeWithChallengeSessionId(onCancelPairing, it) }
        }
        if (currentDevice != null) {
            DlSectionHeader(title = stringResource(R.string.devices_current_header))
            Surface(
                modifier = Modifier.fillMaxWidth().testTag("linked_device_item_${currentDevice.id}"),
                shape = RoundedCornerShape(14.dp),
                color = tokens.surfaceSubtle,
                border = BorderStroke(1.dp, tokens.hairline)
            ) {
                // The true flag marks this row as the current device. A tap selects the device,
                // which opens the rename dialog, and the last two callbacks are no-ops here.
                com.example.ui.screens.DeviceSessionRowContent(
                    currentDevice,
                    true,
                    { com.example.ui.screens.selectSession(currentDevice, selectedDevice) },
                    {},
                    {}
                )
            }
        }
        Column(modifier = Modifier.fillMaxWidth()) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The header counts all other devices, but the logout button depends on active
                // ones only. With 3 others of which 1 is revoked, the header shows 3 and the
                // button appears; if all 3 are revoked, the button is hidden.
                val activeOtherCount = otherDevices.count { !it.revoked }

                DlSectionHeader(
                    title = stringResource(R.string.devices_connected_header, otherDevices.size),
                    modifier = Modifier.weight(1f)
                )
                if (activeOtherCount > 0) {
                    TextButton(
                        onClick = onRevokeAllOtherDevices,
                        modifier = Modifier.testTag("revoke_all_other_devices_button")
                    ) {
                        Icon(
                            Icons.Filled.Logout,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                            tint = tokens.statusBusy
                        )
                        Spacer(modifier = Modifier.width(4.dp))
                        Text(stringResource(R.string.devices_logout_others), color = tokens.statusBusy)
                    }
                }
            }
            // An empty list shows a placeholder text in the same bordered surface style instead of
            // the device list.
            if (otherDevices.isEmpty()) {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                    color = tokens.surfaceSubtle,
                    border = BorderStroke(1.dp, tokens.hairline)
                ) {
                    Text(
                        text = stringResource(R.string.devices_none_linked),
                        style = MaterialTheme.typography.bodySmall,
                        color = tokens.textSecondary,
                        modifier = Modifier.padding(DlSpacing.base)
                    )
                }
            } else {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                    color = tokens.surfaceSubtle,
                    border = BorderStroke(1.dp, tokens.hairline)
                ) {
                    // The list receives selectedDevice so that tapping a row can open the rename
                    // dialog, alongside the rotate and revoke callbacks.
                    com.example.ui.screens.linkedDeviceListContent(otherDevices, onRotateDeviceToken, onRevokeDevice, selectedDevice)
                }
            }
        }
        DlSectionHeader(title = stringResource(R.string.devices_security_header))
        // Security info card: key bundles, notifications and pairing sessions
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
            color = tokens.surfaceSubtle,
            border = BorderStroke(1.dp, tokens.hairline)
        ) {
            // Key bundles, notifications and pairing sessions are passed through unchanged, and
            // marking a notification read is delegated to the caller.
            LinkedDevicesSectionContent(deviceKeyBundles, tokens, deviceNotifications, pairingSessions, onMarkNotificationRead)
        }
    }

    // QR Dialog
    if (isQrDialogShown(showQrDialog)) {
        // These states are remembered inside the if, so closing the dialog discards them and every
        // reopening starts again from these default values.
        val deviceName = remember { mutableStateOf("DL Workstation") }
        val deviceType = remember { mutableStateOf("DESKTOP") }
        val os = remember { mutableStateOf("Windows 11") }
        val browser = remember { mutableStateOf("Chrome") }
        AlertDialog(
            onDismissRequest = { setQrDialogShown(showQrDialog, false) },
            confirmButton = {
                LinkedDevicesSubmitButton(onGeneratePairingQr, selectedType = deviceType, name = deviceName, os = os, browser = browser, pending = showQrDialog)
            },
            dismissButton = {
                DialogCancelButton(showQrDialog)
            },
            title = { Text(stringResource(R.string.devices_qr_dialog_title)) },
            text = {
                LinkedDevicesSectionBody(deviceType, deviceName, os, browser)
            }
        )
    }

    // Live QR scanner dialog; a scanned code goes to onConfirmScannedQr.
    if (isScannerShown(showScanner)) {
        // The strings are resolved here in composable scope, because stringResource cannot be
        // called from the dialog's plain lambdas.
        val scannerTitle = stringResource(R.string.devices_scanner_title)
        val scannerHint = stringResource(R.string.devices_scanner_hint)
        // A decoded code is handed straight to onConfirmScannedQr; only dismissal clears the
        // scanner flag here.
        QrScannerDialog(
            title = scannerTitle,
            hint = scannerHint,
            onDismiss = { setScannerShown(showScanner, false) },
            onQrScanned = onConfirmScannedQr
        )
    }
    if (isManualPairingShown(showManualPairing)) {
        // Like the QR fields, the code and label are reset to empty each time the dialog opens,
        // because they leave composition when it closes.
        val pairingCode = remember { mutableStateOf("") }
        val deviceLabel = remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { setManualPairingShown(showManualPairing, false) },
            confirmButton = {
                LinkSessionButton(pairingCode.value, deviceLabel.value, onConfirmManualPairing, showManualPairing)
            },
            dismissButton = {
                DialogCancelButton(showManualPairing)
            },
            title = { Text(stringResource(R.string.devices_manual_dialog_title)) },
            text = {
                ManualLinkDialogBody(pairingCode.value, { pairingCode.value = it }, deviceLabel.value, { deviceLabel.value = it })
            }
        )
    }

    // Rename dialog for the selected device.
    val renamingDevice = selectedDeviceOf(selectedDevice)
    if (renamingDevice != null) {
        // Keyed on the device id, so switching the selection straight from one device to another
        // re-seeds the field with the new device's current name instead of keeping the old text.
        val renameDeviceText = remember(renamingDevice.id) { mutableStateOf(renamingDevice.deviceName) }
        // Dismissing, cancelling or confirming is expected to clear selectedDevice; that null
        // value is what removes this dialog.
        AlertDialog(
            onDismissRequest = { setSelectedDevice(selectedDevice, null) },
            confirmButton = {
                RenameDeviceButton(renamingDevice, renameDeviceText.value, onRenameDevice, selectedDevice)
            },
            dismissButton = {
                RenameCancelButton(selectedDevice)
            },
            title = { Text(stringResource(R.string.devices_rename_dialog_title)) },
            text = {
                RenameDeviceLabelField(renameDeviceText.value) { renameDeviceText.value = it }
            }
        )
    }
}

/**
 * These accessors are plain reads and writes of the state value. A read during composition
 * subscribes the caller, so a write from any helper triggers recomposition of this section.
 */
private fun isQrDialogShown(state: MutableState<Boolean>): Boolean = state.value
private fun setQrDialogShown(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun isScannerShown(state: MutableState<Boolean>): Boolean = state.value
private fun setScannerShown(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun isManualPairingShown(state: MutableState<Boolean>): Boolean = state.value
private fun setManualPairingShown(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun selectedDeviceOf(state: MutableState<DeviceSession?>): DeviceSession? = state.value
private fun setSelectedDevice(state: MutableState<DeviceSession?>, value: DeviceSession?) { state.value = value }
private fun nowMsOf(state: MutableLongState): Long = state.longValue

/*
 * Renders the body of the linked-devices focal card: a header, two buttons that open pairing
 * flows, and a confirmation trigger. When a pairing challenge is present, it also shows a
 * countdown card for that challenge. The function owns no state of its own. It only writes the
 * caller's MutableState flags (showPairingQr, showImportPairing, showCancelPairingConfirm), which
 * the caller reacts to. It reads nowMs during composition, so each update to that clock recomposes
 * the card and refreshes the countdown. All expiry-dependent styling comes from one derived value,
 * remainingSeconds.
 */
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
        modifier = Modifier.align(Alignment.End).testTag("manual_pairing_button")
    ) { Text(stringResource(R.string.devices_manual_token_btn)) }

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

/*
 * Draws the linked devices card as one column of three blocks: the device key bundles, the device
 * alerts, and the recent pairing sessions. All data arrives as lists, and the composable keeps no
 * state of its own, so each recomposition redraws straight from its arguments. The only way
 * control leaves this code is the click callback, which passes up an alert id. Marking the alert
 * as read is left to the caller, which must then pass in an updated list. Keys are shown in full,
 * alerts are capped at eight and pairing sessions at five.
 */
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
            // gives the expired label on statusBusy, and "expired" gives the same label on
            // statusBusy, because both branches compare the upper-cased status. "PENDING" gives the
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
                    // Label and color both match the status case-insensitively.
                    DlStatusPill(
                        when (session.status.uppercase()) {
                            "ACTIVE", "APPROVED" -> stringResource(R.string.common_active)
                            "EXPIRED" -> stringResource(R.string.common_expired)
                            "CANCELLED" -> stringResource(R.string.common_cancel)
                            else -> stringResource(R.string.common_pending)
                        },
                        when (session.status.uppercase()) {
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

/*
 * Builds a form for linking a device and the button that submits it, both working on the same
 * caller-owned MutableState values. The body writes the device type and the name, OS and browser
 * fields as the user taps chips or types. The button reads those same states, passes them to
 * onSubmit, then clears pending. The caller must hand the same state instances to both
 * composables, or the button submits stale or unrelated values.
 */
/**
 * Keeps no state of its own. Every edit goes straight into the passed states, so the values
 * survive recomposition for as long as the caller keeps them.
 */
@Composable
fun LinkedDevicesSectionBody(
    selectedType: MutableState<String>,
    name: MutableState<String>,
    os: MutableState<String>,
    browser: MutableState<String>
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            text = stringResource(R.string.devices_qr_platform_label),
            style = MaterialTheme.typography.labelMedium
        )
        // Scrolls horizontally so all chips stay reachable on narrow screens.
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The first string of each pair is the key stored in selectedType and later passed to
            // onSubmit as the type. The second is the localized chip label. If selectedType holds
            // any other value, no chip shows as selected.
            val types = listOf(
                "DESKTOP" to stringResource(R.string.devices_type_desktop),
                "WEB"     to stringResource(R.string.devices_type_web),
                "TABLET"  to stringResource(R.string.devices_type_tablet),
                "ANDROID" to stringResource(R.string.devices_type_android)
            )
            // Tapping a chip, even the already selected one, overwrites all three fields with that
            // type's defaults and discards anything typed. For example, tapping TABLET sets os to
            // "Android Tablet" and empties browser.
            types.forEach { (type, label) ->
                FilterChip(
                    selected = selectedType.value == type,
                    onClick  = {
                        selectedType.value = type
                        // Prefill the fields with defaults for the chosen device type
                        when (type) {
                            "DESKTOP" -> { name.value = "DL Desktop";          os.value = "Windows 11";     browser.value = "Desktop App" }
                            "WEB"     -> { name.value = "DL Web Browser";      os.value = "Web";            browser.value = "Chrome"      }
                            "TABLET"  -> { name.value = "DL Tablet";           os.value = "Android Tablet"; browser.value = ""            }
                            "ANDROID" -> { name.value = "Secondary Android";   os.value = "Android";        browser.value = ""            }
                        }
                    },
                    label = { Text(label) }
                )
            }
        }
        // Each field writes every keystroke back to its state, so later chip taps and the submit
        // button see the current text.
        DlTextField(
            value         = name.value,
            onValueChange = { name.value = it },
            label         = stringResource(R.string.devices_name_label)
        )
        DlTextField(
            value         = os.value,
            onValueChange = { os.value = it },
            label         = stringResource(R.string.devices_os_label)
        )
        DlTextField(
            value         = browser.value,
            onValueChange = { browser.value = it },
            label         = stringResource(R.string.devices_browser_label)
        )
    }
}


/**
 * Calls onSubmit with the arguments in the order name, type, os, browser. The state values are
 * read at click time.
 */
@Composable
fun LinkedDevicesSubmitButton(
    onSubmit: (name: String, type: String, os: String, browser: String) -> Unit,
    selectedType: MutableState<String>,
    name: MutableState<String>,
    os: MutableState<String>,
    browser: MutableState<String>,
    pending: MutableState<Boolean>
) {
    // pending is set to false only after onSubmit returns. If onSubmit throws, pending keeps its
    // value.
    Button(onClick = {
        onSubmit(name.value, selectedType.value, os.value, browser.value)
        pending.value = false
    }) {
        Text("Link device")
    }
}

/*
 * Composable parts for two dialogs, one to link a device session by hand and one to rename a
 * linked device. The caller owns the state that shows each dialog: the link and cancel buttons set
 * a Boolean to false, and the rename buttons set the DeviceSession target to null. Text fields
 * only report edits through callbacks, so the caller keeps the typed values.
 */
@Composable
private fun ManualLinkDialogBody(
    sessionId: String,
    onSessionChange: (String) -> Unit,
    pairingToken: String,
    onTokenChange: (String) -> Unit
) {
    // The fields keep no text of their own, so an edit shows only after the caller passes back the
    // new sessionId or pairingToken.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {

        DlTextField(
            value = sessionId,
            onValueChange = onSessionChange,
            label = stringResource(R.string.devices_manual_session_label)
        )

        DlTextField(
            value = pairingToken,
            onValueChange = onTokenChange,
            label = stringResource(R.string.devices_manual_token_label)
        )
    }
}

@Composable
private fun LinkSessionButton(
    sessionId: String,
    pairingToken: String,
    onLinkSession: (sessionId: String, pairingToken: String) -> Unit,
    showLinkDialog: MutableState<Boolean>
) {
    // Both values need text that is not whitespace, so "  " in either field keeps the button
    // disabled.
    val enabled = sessionId.isNotBlank() && pairingToken.isNotBlank()

    Button(
        onClick = {
            onLinkSession(sessionId, pairingToken)
            showLinkDialog.value = false
        },
        enabled = enabled,
        modifier = Modifier.testTag("manual_pairing_confirm_button")
    ) { Text(stringResource(R.string.devices_authorize_cta)) }
}

@Composable
// Passes the new name on for the device, then closes the rename dialog.
private fun RenameDeviceButton(
    device: com.example.data.model.DeviceSession,
    name: String,
    onRenameDevice: (deviceId: String, newName: String) -> Unit,
    renameTarget: MutableState<com.example.data.model.DeviceSession?>
) {
    // The device id comes from the device being renamed, not from the text field.
    Button(
        onClick = {
            onRenameDevice(device.id, name)
            renameTarget.value = null
        },
        enabled = name.isNotBlank(),
        modifier = Modifier.testTag("rename_device_confirm_button")
    ) { Text(stringResource(R.string.common_save)) }
}

@Composable
private fun DialogCancelButton(state: MutableState<Boolean>) {
    // This only hides the dialog and calls no callback.
    TextButton(onClick = { state.value = false }) { Text(stringResource(R.string.common_cancel)) }
}

@Composable
private fun RenameDeviceLabelField(name: String, onNameChange: (String) -> Unit) {
    DlTextField(
        value = name,
        onValueChange = onNameChange,
        label = stringResource(R.string.devices_name_label)
    )
}

@Composable
private fun RenameCancelButton(renameTarget: MutableState<com.example.data.model.DeviceSession?>) {
    // Setting the target to null closes the dialog without calling onRenameDevice.
    TextButton(onClick = { renameTarget.value = null }) { Text(stringResource(R.string.common_cancel)) }
}

/**
 * Locale.ROOT makes the match the same on every device locale, so "tablet" becomes TABLET. An
 * empty code gets the Android label.
 */
@Composable
// Turns a device-type code into a translated display name. Unknown codes fall back to the Android label.
private fun localizedDeviceType(type: String): String = when (type.uppercase(java.util.Locale.ROOT)) {
    "TABLET" -> stringResource(R.string.devices_type_tablet)
    "WEB" -> stringResource(R.string.devices_type_web)
    "DESKTOP" -> stringResource(R.string.devices_type_desktop)
    else -> stringResource(R.string.devices_type_android)
}

/*
 * Renders the body of one linked-device card in Compose, choosing the icon, the status pill's text
 * and colour, and which buttons to show from the session's revoked flag, its connection status and
 * whether it is the current device. The rename, detail and revoke callbacks are passed in and run
 * only on button clicks, and the composable keeps no state of its own. Revoked sessions lose every
 * action and take the busy status colour. The current device keeps rename but never shows detail
 * or revoke.
 */
// One linked-device row: type icon, name with status pill, type/OS line, meta line
// and, for other active devices, the detail and revoke actions.
@Composable
internal fun DeviceSessionRowContent(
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
                ) { Text(stringResource(R.string.devices_rotate_btn)) }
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
