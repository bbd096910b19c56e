/*
 * Compose UI for the app's privacy gates: a full-screen lock overlay, a dialog that sets, changes
 * or removes the PIN, and a bottom sheet listing hidden or locked chats. All lasting security
 * state is read and written through SecurityPrivacyManager, keyed by the uid the caller passes in.
 * Each composable keeps only short-lived input and error text in remembered state and reports
 * outcomes through its callbacks, leaving navigation to the caller. Both unlock paths in the
 * overlay call clearBackgroundTimestamp for the uid before onUnlocked, so the caller is told only
 * after that call has run.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.core.BiometricAvailability
import com.example.core.SecurityPrivacyManager
import com.example.core.findFragmentActivity
import com.example.data.model.ChatRoom
import com.example.data.model.PrivateChatSetting
import com.example.ui.components.DlFocalCard
import com.example.ui.components.DlPrimaryButton
import com.example.ui.components.DlSecondaryButton
import com.example.ui.components.DlTextField
import com.example.ui.theme.DlSpacing
import com.example.ui.theme.LocalDlTokens

// ════════════════════════════════════════════════════════════════════════════
// App-wide Lock Screen
// ════════════════════════════════════════════════════════════════════════════

@Composable
fun AppLockOverlay(
    uid: String,
    displayName: String,
    biometricEnabled: Boolean,
    onUnlocked: () -> Unit,
    onSignOut: () -> Unit,
) {
    val context = LocalContext.current
    val tokens = LocalDlTokens.current
    // May be null when no FragmentActivity is found from this context; the biometric button below
    // is shown only when it is non-null, because the prompt needs an activity.
    val activity = findFragmentActivity(context)
    // Computed once per uid and reused on recomposition, so a PIN set or cleared elsewhere while
    // this overlay stays composed for the same uid does not switch the branch below.
    val pinAvailable = remember(uid) { SecurityPrivacyManager.hasPinSet(context, uid) }
    // Keyed on context, so the availability check runs again only when the context changes, not on
    // every keystroke.
    val bioAvailability = remember(context) { SecurityPrivacyManager.checkBiometricAvailability(context) }
    // The typed PIN lives only here; it is wiped after a successful unlock and kept after a wrong
    // attempt so the user can edit it.
    var input by remember { mutableStateOf("") }
    var errorMsg by remember { mutableStateOf<String?>(null) }
    // All labels are resolved here because stringResource is itself composable and cannot be
    // called inside the onClick lambdas below; those handlers capture the already resolved strings
    // such as wrongPin and the prompt texts.
    val title = stringResource(R.string.lock_title)
    val subtitle = stringResource(R.string.lock_subtitle, displayName)
    val btnUnlock = stringResource(R.string.lock_unlock_pin_btn)
    val btnUnlockBio = stringResource(R.string.lock_unlock_bio_btn)
    val pinLabel = stringResource(R.string.lock_pin_label)
    val wrongPin = stringResource(R.string.lock_wrong_pin)
    val bioPromptTitle = stringResource(R.string.lock_bio_prompt_title)
    val bioPromptSub = stringResource(R.string.lock_bio_prompt_sub)
    val bioNoMatch = stringResource(R.string.lock_bio_no_match)
    val signOutLabel = stringResource(R.string.lock_switch_sign_out)
    val continueLabel = stringResource(R.string.lock_continue_no_pin)

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(24.dp)
            .testTag("app_lock_overlay"),
        contentAlignment = Alignment.Center,
    ) {
        DlFocalCard(
            modifier = Modifier.widthIn(max = 440.dp),
            containerColor = MaterialTheme.colorScheme.primary,
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Box(
                    modifier = Modifier
                        .size(64.dp)
                        .clip(CircleShape)
                        .background(MaterialTheme.colorScheme.primaryContainer),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = Icons.Filled.Lock,
                        contentDescription = title,
                        modifier = Modifier.size(30.dp),
                        tint = MaterialTheme.colorScheme.primary,
                    )
                }
                Text(
                    text = title,
                    color = tokens.textPrimary,
                    style = MaterialTheme.typography.headlineMedium,
                )
                Text(
                    text = subtitle,
                    color = tokens.textSecondary,
                    style = MaterialTheme.typography.bodySmall,
                    textAlign = TextAlign.Center,
                )
                // With a PIN stored, the user must enter it; without one, only a plain continue
                // button is shown and unlocking needs no check at all.
                if (pinAvailable) {
                    DlTextField(
                        value = input,
                        onValueChange = {
                            if (it.length <= 8 && it.all { c -> c.isDigit() }) {
                                input = it
                            }
                        },
                        label = pinLabel,
                        modifier = Modifier.testTag("app_lock_pin_input"),
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    )
                    // errorMsg can hold either the wrong-PIN text or a biometric error, but it is
                    // drawn only inside this PIN branch, so with no PIN set a biometric error is
                    // stored yet not shown.
                    errorMsg?.let {
                        Text(
                            text = it,
                            color = tokens.statusBusy,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // Enabled only from 4 characters, and the input filter caps it at 8 digits, so
                    // verifyPin is only ever asked about 4 to 8 digits.
                    DlPrimaryButton(
                        text = btnUnlock,
                        onClick = {
                            if (SecurityPrivacyManager.verifyPin(context, uid, input)) {
                                // The timestamp is cleared before onUnlocked runs, so that call
                                // has completed by the time the caller acts on the unlock.
                                SecurityPrivacyManager.clearBackgroundTimestamp(context, uid)
                                input = ""
                                errorMsg = null
                                onUnlocked()
                            } else {
                                // Input is kept so the user can correct it; the message stays
                                // until a later successful unlock resets it.
                                errorMsg = wrongPin
                            }
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("app_lock_unlock_button"),
                        enabled = input.length >= 4,
                        leadingIcon = Icons.Filled.LockOpen,
                    )
                } else {
                    // No PIN set: let the user continue without one
                    DlPrimaryButton(
                        text = continueLabel,
                        onClick = onUnlocked,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }

                // All three must hold: the user turned biometrics on, the device reports
                // AVAILABLE, and an activity exists to host the prompt. If any fails, the button
                // is not composed at all rather than shown disabled.
                if (biometricEnabled && bioAvailability == BiometricAvailability.AVAILABLE && activity != null) {
                    // Success takes the same steps as a correct PIN, clearing the timestamp and
                    // then calling onUnlocked, but it does not reset the typed input. A failure
                    // stores the manager's message in errorMsg.
                    DlSecondaryButton(
                        text = btnUnlockBio,
                        onClick = {
                            SecurityPrivacyManager.authenticateWithBiometrics(
                                activity = activity,
                                title = bioPromptTitle,
                                subtitle = bioPromptSub,
                                failedMessage = bioNoMatch,
                                onSuccess = {
                                    SecurityPrivacyManager.clearBackgroundTimestamp(context, uid)
                                    onUnlocked()
                                },
                                onError = { err -> errorMsg = err }
                            )
                        },
                        modifier = Modifier.fillMaxWidth(),
                        leadingIcon = Icons.Filled.Fingerprint,
                    )
                }

                // Offered in both branches, so a user who cannot unlock always has a way out
                // through the caller's sign-out handling.
                TextButton(onClick = onSignOut) {
                    Text(
                        text = signOutLabel,
                        color = tokens.statusBusy,
                    )
                }
            }
        }
    }
}

/**
 * Dialog that collects a new PIN twice and saves it, or with isUpdate true also offers removal.
 * The title and the remove button depend on isUpdate. Both fields use the same input filter as the
 * lock screen, capping entry at 8 digits. Validation runs only when Save is pressed: length first,
 * then the match between the fields, then the storage result. An error stays visible until the
 * next Save press replaces it.
 */
@Composable
fun PinSetupDialog(
    uid: String,
    isUpdate: Boolean,
    onDismiss: () -> Unit,
    onPinSaved: () -> Unit,
    onPinCleared: () -> Unit
) {
    val context = LocalContext.current
    val tokens = LocalDlTokens.current
    var pin by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    var errorMsg by remember { mutableStateOf<String?>(null) }
    val title = if (isUpdate) stringResource(R.string.pin_dialog_update_title) else stringResource(R.string.pin_dialog_set_title)
    val desc = stringResource(R.string.pin_dialog_desc)
    val newLabel = stringResource(R.string.pin_new_label)
    val confirmLabel = stringResource(R.string.pin_confirm_label)
    val saveText = stringResource(R.string.pin_save_cta)
    val removeText = stringResource(R.string.pin_remove_btn)
    val cancelText = stringResource(R.string.common_cancel)
    val invalidErr = stringResource(R.string.pin_invalid_error)
    val mismatchErr = stringResource(R.string.pin_mismatch_error)

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = desc,
                    color = tokens.textSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )
                DlTextField(
                    value = pin,
                    onValueChange = { if (it.length <= 8 && it.all { c -> c.isDigit() }) pin = it },
                    label = newLabel,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword)
                )
                DlTextField(
                    value = confirm,
                    onValueChange = { if (it.length <= 8 && it.all { c -> c.isDigit() }) confirm = it },
                    label = confirmLabel,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword)
                )
                errorMsg?.let {
                    Text(
                        text = it,
                        color = tokens.statusBusy,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // Removal happens at once with no second confirmation, then reports onPinCleared
                // before onDismiss, so the caller learns of the cleared PIN before the dialog
                // closes.
                if (isUpdate) {
                    TextButton(
                        onClick = {
                            SecurityPrivacyManager.clearPin(context, uid)
                            onPinCleared()
                            onDismiss()
                        }) {
                        Text(
                            removeText,
                            color = tokens.statusBusy,
                        )
                    }
                }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    if (pin.length !in 4..8 || !pin.all { it.isDigit() }) {
                        errorMsg = invalidErr
                    } else if (pin != confirm) {
                        errorMsg = mismatchErr
                    } else {
                        // setPin returns a Result; the dialog closes only on success, after
                        // onPinSaved, so a storage failure keeps the entered values on screen.
                        val res = SecurityPrivacyManager.setPin(context, uid, pin)
                        if (res.isSuccess) {
                            onPinSaved()
                            onDismiss()
                        } else {
                            // If the failure carries no message, this sets errorMsg to null, which
                            // hides any earlier error instead of showing a new one.
                            errorMsg = res.exceptionOrNull()?.message
                        }
                    }
                }
            ) {
                Text(saveText)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(cancelText)
            }
        }
    )
}

// ════════════════════════════════════════════════════════════════════════════
// Hidden Chats Secure Vault Sheet
// ════════════════════════════════════════════════════════════════════════════

@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
fun HiddenChatsVaultSheet(
    myUid: String,
    chats: List<ChatRoom>,
    privateSettings: Map<String, PrivateChatSetting>,
    onOpenChat: (String) -> Unit,
    onUnhideChat: (PrivateChatSetting) -> Unit,
    onDismiss: () -> Unit
) {
    val tokens = LocalDlTokens.current
    
    // Filter only chats that are marked as hidden OR locked in settings
    val hiddenChats = chats.filter { chat ->
        val setting = privateSettings[chat.id]
        setting?.hidden == true || setting?.locked == true
    }
    val hiddenTitle = stringResource(R.string.vault_title)
    val emptyText = stringResource(R.string.vault_empty)

    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    imageVector = Icons.Filled.VisibilityOff,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.primary
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    text = hiddenTitle,
                    style = MaterialTheme.typography.titleLarge
                )
            }
            
            // An empty list shows the empty-state text instead of the bordered list.
            if (hiddenChats.isEmpty()) {
                Text(
                    text = emptyText,
                    color = tokens.textSecondary,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(bottom = 24.dp)
                )
            } else {
                Surface(
                    modifier = Modifier.fillMaxWidth().padding(bottom = DlSpacing.lg),
                    shape = RoundedCornerShape(14.dp),
                    color = tokens.surfaceSubtle,
                    border = BorderStroke(1.dp, tokens.hairline)
                ) {
                    // The fixed 300dp height gives the lazy list a bounded size inside the bottom
                    // sheet; more rows than fit scroll within it.
                    LazyColumn(modifier = Modifier.fillMaxWidth().height(300.dp)) {
                        // Keyed by chat id so each row keeps its identity when a chat leaves the
                        // list after being unhidden.
                        items(hiddenChats, key = { it.id }) { chat ->
                            val name = chat.resolveTitle(myUid)
                            Row(
                                modifier = Modifier.fillMaxWidth().padding(12.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Column(modifier = Modifier.weight(1f)) {
                                    Text(name, fontWeight = FontWeight.SemiBold, color = LocalDlTokens.current.textPrimary)
                                    Text(
                                        "${chat.memberUids.size} members",
                                        color = LocalDlTokens.current.textSecondary,
                                        style = MaterialTheme.typography.labelSmall
                                    )
                                }
                                // Reports the chat id first and then closes the sheet, so the
                                // caller receives the open request before the dismiss.
                                Button(
                                    onClick = remember(onOpenChat, chat, onDismiss) { OpenChatAndDismiss(onOpenChat, chat, onDismiss) },
                                    modifier = Modifier.padding(end = 8.dp),
                                    colors = ButtonDefaults.buttonColors(
                                        containerColor = MaterialTheme.colorScheme.surfaceContainerHigh
                                    )
                                ) {
                                    Text(stringResource(R.string.common_open))
                                }
                                // The lookup finds a setting for every row, since the filter kept
                                // only chats whose setting exists and is hidden or locked. The
                                // sheet stays open, and the row disappears only once the caller
                                // passes updated settings that no longer mark the chat.
                                Button(
                                    onClick = remember(onUnhideChat, privateSettings, chat.id) {
                                        UnhideChatAction(onUnhideChat, privateSettings.getValue(chat.id))
                                    },
                                ) {
                                    Text(stringResource(R.string.vault_unhide_btn))
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
