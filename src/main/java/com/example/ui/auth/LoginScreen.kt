/*
 * Renders the sign-in form from one LoginUiState snapshot: phone entry (country picker, number with
 * its E.164 preview, SMS or WhatsApp channel), then code entry with the resend countdown and a way
 * back to edit the number; below it the Google button and the create-account link. Every edit goes
 * out through a callback; the form's error is reported upward through onErrorChange so the
 * portal's banner shows it. AuthErrorBanner is the banner the forms use for their own errors.
 */
package com.example.ui.auth

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.core.CountryDialCode
import com.example.core.PhoneNumberHelper
import com.example.data.model.OtpChannel
import com.example.ui.components.DlCard
import com.example.ui.components.DlPrimaryButton
import com.example.ui.components.DlSearchField
import com.example.ui.components.DlSecondaryButton
import com.example.ui.components.DlStatusPill
import com.example.ui.components.DlTextField
import com.example.ui.theme.DlSpacing
import com.example.ui.theme.LocalDlTokens

/**
 * LoginScreen keeps no form data of its own: every field, flag and message is read from uiState,
 * and every keystroke or tap goes out through a callback, so nothing typed or chosen appears until
 * the caller supplies a new LoginUiState. The only local state is whether the country dialog is
 * open. Which half of the card is drawn depends only on uiState.otpStep.
 */
@Composable
fun LoginScreen(
    uiState: LoginUiState,
    onGoogleSignInClick: () -> Unit,
    onCreateAccountClick: () -> Unit,
    onErrorChange: (String?) -> Unit,
    onCountrySelected: (CountryDialCode) -> Unit,
    onPhoneInputChanged: (String) -> Unit,
    onOtpCodeChanged: (String) -> Unit,
    onSelectOtpChannel: (OtpChannel) -> Unit,
    onWhatsAppOptInChanged: (Boolean) -> Unit,
    onSendOtp: () -> Unit,
    onResendOtp: () -> Unit,
    onVerifyOtp: () -> Unit,
    onEditPhone: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Themed colours are read once from the composition local and reused below for all secondary
    // text.
    val tokens = LocalDlTokens.current
    // Only the dialog's visibility lives here; the chosen country itself stays in uiState and
    // reaches it only through onCountrySelected.
    var showCountryPicker by remember { mutableStateOf(false) }

    // The portal's banner shows the form's error; a cleared error clears it there too.
    LaunchedEffect(uiState.errorMessage) { onErrorChange(uiState.errorMessage) }

    // The caller's modifier goes first, so the caller controls outer padding and scrolling, and
    // children are spaced DlSpacing.md apart.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .testTag("login_screen"),
        verticalArrangement = Arrangement.spacedBy(DlSpacing.md)
    ) {
        Text(
            text = stringResource(R.string.auth_brand_header),
            style = MaterialTheme.typography.headlineSmall,
            color = MaterialTheme.colorScheme.primary
        )
        Text(text = stringResource(R.string.auth_tagline), style = MaterialTheme.typography.bodyMedium, color = tokens.textSecondary)

        // The note appears only while isCheckingAuto is true; nothing in this screen disables the
        // form on this flag, so it remains usable meanwhile.
        if (uiState.isCheckingAuto) {
            Text(text = stringResource(R.string.auth_checking_session), style = MaterialTheme.typography.bodySmall, color = tokens.textSecondary)
        }

        DlCard(modifier = Modifier.fillMaxWidth()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = stringResource(R.string.auth_phone_primary_title),
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.weight(1f)
                )
                DlStatusPill(text = stringResource(R.string.auth_phone_primary_badge))
            }
            Text(text = stringResource(R.string.auth_phone_primary_sub), style = MaterialTheme.typography.bodySmall, color = tokens.textSecondary)

            // ENTER_PHONE draws the number form, and every other otpStep value falls into the
            // code-entry branch below.
            if (uiState.otpStep == PhoneOtpStep.ENTER_PHONE) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    TextButton(
                        onClick = { showCountryPicker = true },
                        modifier = Modifier.testTag("login_country_button")
                    ) {
                        // The button shows the selected country's flag, a space, then its dial
                        // code, and opening the dialog is its only effect.
                        Text(
                            text = "${uiState.selectedCountry.flagEmoji} ${uiState.selectedCountry.dialCode}",
                            style = MaterialTheme.typography.titleMedium
                        )
                    }
                    Spacer(Modifier.width(DlSpacing.sm))
                    // The raw text is passed up unformatted and the phone keypad is requested. The
                    // placeholder shows the selected country's example local number. Weight 1f
                    // gives the field whatever width the country button leaves.
                    DlTextField(
                        value = uiState.phoneInput,
                        onValueChange = onPhoneInputChanged,
                        label = stringResource(R.string.auth_phone_input_label),
                        placeholder = uiState.selectedCountry.exampleLocal,
                        leadingIcon = Icons.Filled.Phone,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                        modifier = Modifier
                            .weight(1f)
                            .testTag("login_phone_input")
                    )
                }
                // The preview line is drawn only while uiState carries a preview; when it is null
                // the line is left out entirely rather than shown blank.
                uiState.e164Preview?.let { e164 ->
                    Text(
                        text = stringResource(R.string.auth_phone_e164_preview, e164),
                        style = MaterialTheme.typography.bodySmall,
                        color = tokens.textSecondary,
                        modifier = Modifier.testTag("login_e164_preview")
                    )
                }
                // WhatsApp can be chosen only once the gateway's health check has reported it ready.
                Row(horizontalArrangement = Arrangement.spacedBy(DlSpacing.sm)) {
                    // One chip is drawn per OtpChannel entry, in declaration order, and is
                    // selected when it equals selectedOtpChannel. FIREBASE_SMS is always enabled.
                    // Every other channel is enabled only while whatsappOtpAvailable is true.
                    OtpChannel.entries.forEach { channel ->
                        FilterChip(
                            selected = uiState.selectedOtpChannel == channel,
                            onClick = { onSelectOtpChannel(channel) },
                            enabled = channel == OtpChannel.FIREBASE_SMS || uiState.whatsappOtpAvailable,
                            label = { Text(channel.label) },
                            modifier = Modifier.testTag("login_channel_${channel.name}")
                        )
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = stringResource(R.string.auth_whatsapp_support_optin),
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.weight(1f)
                    )
                    // The switch mirrors uiState.whatsappOptIn and reports the flipped value
                    // upward. In this code it does not depend on which channel chip is selected.
                    Switch(
                        checked = uiState.whatsappOptIn,
                        onCheckedChange = onWhatsAppOptInChanged,
                        modifier = Modifier.testTag("login_whatsapp_optin")
                    )
                }
                // While isLoading is true, the label becomes the sending text and DlPrimaryButton
                // disables itself, so another send cannot be tapped until the caller clears the
                // flag.
                DlPrimaryButton(
                    text = if (uiState.isLoading) {
                        stringResource(R.string.auth_phone_sending_otp)
                    } else {
                        stringResource(R.string.auth_phone_send_otp_cta)
                    },
                    onClick = onSendOtp,
                    isLoading = uiState.isLoading,
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("login_send_otp_button")
                )
            } else {
                // The hint names the number the code was sent to, formatted for reading from
                // e164Preview; with no preview, the hint is formatted without a number.
                Text(
                    text = stringResource(
                        R.string.auth_phone_verify_hint,
                        uiState.e164Preview?.let { PhoneNumberHelper.formatReadable(it) }.orEmpty()
                    ),
                    style = MaterialTheme.typography.bodyMedium
                )
                // NumberPassword asks for the numeric keypad. No visual transformation is passed,
                // so the typed digits stay visible.
                DlTextField(
                    value = uiState.otpCode,
                    onValueChange = onOtpCodeChanged,
                    label = stringResource(R.string.auth_otp_code_label),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    modifier = Modifier.testTag("login_otp_input")
                )
                // This follows the same loading pattern as the send button: a signing-in label and
                // a disabled button while the request runs.
                DlPrimaryButton(
                    text = if (uiState.isLoading) {
                        stringResource(R.string.auth_signing_in)
                    } else {
                        stringResource(R.string.auth_phone_verify_cta)
                    },
                    onClick = onVerifyOtp,
                    isLoading = uiState.isLoading,
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("login_verify_button")
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Resend is enabled only when the countdown is exactly zero and no request is
                    // running. At 12 seconds remaining, for example, the button is disabled and
                    // its text is the wait message formatted with 12. At zero it shows the
                    // resend-now text.
                    TextButton(
                        onClick = onResendOtp,
                        enabled = uiState.resendSecondsRemaining == 0 && !uiState.isLoading,
                        modifier = Modifier.testTag("login_resend_button")
                    ) {
                        Text(
                            if (uiState.resendSecondsRemaining > 0) {
                                stringResource(R.string.auth_phone_resend_wait, uiState.resendSecondsRemaining)
                            } else {
                                stringResource(R.string.auth_phone_resend_now)
                            }
                        )
                    }
                    // The weighted spacer pushes the change-number button to the far end of the
                    // row.
                    Spacer(Modifier.weight(1f))
                    // This screen only reports the tap; any step change back to phone entry is up
                    // to the caller.
                    TextButton(onClick = onEditPhone, modifier = Modifier.testTag("login_edit_phone_button")) {
                        Text(stringResource(R.string.auth_phone_change_number))
                    }
                }
            }
            // The info message appears under either step, inside the card and in the primary
            // colour, whereas the error is not drawn here but sent upward for the banner.
            uiState.infoMessage?.let { info ->
                Text(text = info, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.primary)
            }
        }

        Text(text = stringResource(R.string.auth_other_ways_label), style = MaterialTheme.typography.labelLarge, color = tokens.textSecondary)
        // Google sign-in is disabled while a phone request is loading, so the two sign-in paths
        // are not started together from this screen.
        DlSecondaryButton(
            text = stringResource(R.string.auth_google_login_cta),
            onClick = onGoogleSignInClick,
            enabled = !uiState.isLoading,
            modifier = Modifier
                .fillMaxWidth()
                .testTag("login_google_button")
        )
        TextButton(
            onClick = onCreateAccountClick,
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .testTag("go_to_register_button")
        ) {
            Text(stringResource(R.string.auth_new_user_cta))
        }
    }

    // The dialog is composed outside the Column, so it takes no space in the layout. Choosing a
    // country reports it and then closes the dialog; dismissing closes it without reporting
    // anything.
    if (showCountryPicker) {
        CountryPickerDialog(
            onDismiss = { showCountryPicker = false },
            onSelected = {
                onCountrySelected(it)
                showCountryPicker = false
            }
        )
    }
}

/** The countries PhoneNumberHelper knows, filtered by name, ISO code or dial code as the person types. */
@Composable
private fun CountryPickerDialog(onDismiss: () -> Unit, onSelected: (CountryDialCode) -> Unit) {
    // The query is remembered inside the dialog, which leaves composition when closed, so every
    // opening starts with an empty search.
    var query by remember { mutableStateOf("") }
    // The confirm slot is empty because picking a row is the selection itself; cancel is the only
    // button.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(android.R.string.cancel)) } },
        title = { Text(stringResource(R.string.auth_phone_country_dialog_title)) },
        text = {
            Column {
                DlSearchField(
                    value = query,
                    onValueChange = { query = it },
                    placeholder = stringResource(R.string.auth_phone_country_search_hint),
                    modifier = Modifier.testTag("login_country_search")
                )
                // The 360dp cap keeps a long country list scrolling inside the dialog instead of
                // stretching it.
                LazyColumn(modifier = Modifier.heightIn(max = 360.dp)) {
                    // Results are recomputed from searchCountries(query) on each recomposition.
                    // Rows are keyed by isoCode, so each code must be unique among the results,
                    // because LazyColumn rejects duplicate keys.
                    items(PhoneNumberHelper.searchCountries(query), key = { it.isoCode }) { country ->
                        Text(
                            text = "${country.flagEmoji} ${country.name} (${country.dialCode})",
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { onSelected(country) }
                                .padding(vertical = DlSpacing.sm)
                                .testTag("login_country_${country.isoCode}")
                        )
                    }
                }
            }
        }
    )
}

/** A rounded error notice in the error colour, with an icon described as a notice. */
@Composable
fun AuthErrorBanner(error: String, modifier: Modifier = Modifier) {
    // The banner always fills the width it is given. The border is the error colour at 35% alpha
    // over the error container, so the edge is visible without overpowering the text.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .testTag("auth_error_banner"),
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.errorContainer,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.error.copy(alpha = 0.35f))
    ) {
        Row(modifier = Modifier.padding(DlSpacing.md), verticalAlignment = Alignment.CenterVertically) {
            // The icon carries a content description from resources so screen readers announce the
            // notice before reading the message.
            Icon(
                imageVector = Icons.Filled.ErrorOutline,
                contentDescription = stringResource(R.string.auth_banner_cd),
                tint = MaterialTheme.colorScheme.error,
                modifier = Modifier.size(18.dp)
            )
            Spacer(Modifier.width(DlSpacing.sm))
            Text(text = error, color = MaterialTheme.colorScheme.onErrorContainer, style = MaterialTheme.typography.bodySmall)
        }
    }
}
