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
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.data.model.DeviceKeyBundle
import com.example.data.model.DeviceNotification
import com.example.data.model.DevicePairingSession
import com.example.data.model.DeviceSession
import com.example.data.repository.CreatedPairingChallenge
import com.example.ui.components.DlFocalCard
import com.example.ui.components.DlSectionHeader
import com.example.ui.components.QrScannerDialog
import com.example.ui.theme.DlSpacing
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
            pairingCardContent(tokens, challenge, showQrDialog, showScanner, showManualPairing, nowMs, clipboard, onCancelPairing, this)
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
                    { com.example.ui.screens.selectDeviceForDetails(currentDevice, selectedDevice) },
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
                    com.example.ui.screens.devicesListContent(otherDevices, onRotateDeviceToken, onRevokeDevice, selectedDevice)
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
            com.example.ui.screens.securityContent(deviceKeyBundles, tokens, deviceNotifications, pairingSessions, onMarkNotificationRead)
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
                com.example.ui.screens.qrDialogContent(onGeneratePairingQr, deviceName, deviceType, os, browser, showQrDialog)
            },
            dismissButton = {
                com.example.ui.screens.qrDialogCancel(showQrDialog)
            },
            title = { Text(stringResource(R.string.devices_qr_dialog_title)) },
            text = {
                com.example.ui.screens.qrDialogText(deviceType, deviceName, os, browser)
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
                com.example.ui.screens.manualPairingContent(onConfirmManualPairing, pairingCode, deviceLabel, showManualPairing)
            },
            dismissButton = {
                com.example.ui.screens.manualPairingCancel(showManualPairing)
            },
            title = { Text(stringResource(R.string.devices_manual_dialog_title)) },
            text = {
                com.example.ui.screens.manualPairingText(pairingCode, deviceLabel)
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
                com.example.ui.screens.renameDeviceContent(onRenameDevice, renamingDevice, renameDeviceText, selectedDevice)
            },
            dismissButton = {
                com.example.ui.screens.renameDeviceCancel(selectedDevice)
            },
            title = { Text(stringResource(R.string.devices_rename_dialog_title)) },
            text = {
                com.example.ui.screens.renameDeviceText(renameDeviceText)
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
private fun nowMsOf(state: MutableLongState): Long = state.longValue
