/*
 * Composable parts for two dialogs, one to link a device session by hand and one to rename a
 * linked device. The caller owns the state that shows each dialog: the link and cancel buttons set
 * a Boolean to false, and the rename buttons set the DeviceSession target to null. Text fields
 * only report edits through callbacks, so the caller keeps the typed values.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Button
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.ui.components.DlTextField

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
        enabled = enabled
    ) {}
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
        enabled = name.isNotBlank()
    ) {}
}

@Composable
private fun DialogCancelButton(state: MutableState<Boolean>) {
    // This only hides the dialog and calls no callback.
    TextButton(onClick = { state.value = false }) {}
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
    TextButton(onClick = { renameTarget.value = null }) {}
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
