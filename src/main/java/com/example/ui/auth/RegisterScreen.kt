/*
 * Renders a stateless registration form driven entirely by one RegisterUiState snapshot. Every
 * input reads its value from that state and reports edits only through the lambda parameters, so
 * the caller owns all state, validation and submission. A preview card at the top mirrors the
 * display name, handle, bio and chosen accent as they change. The accent picker, discoverability
 * switch, error banner and submit button likewise only reflect state fields and forward user
 * actions. Both the back arrow and the bottom sign-in link call onNavigateToLogin.
 */
package com.example.ui.auth

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AlternateEmail
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.ui.components.DlAvatar
import com.example.ui.components.DlPrimaryButton
import com.example.ui.components.DlTextField
import com.example.ui.theme.DlSpacing
import com.example.ui.theme.LocalDlTokens
import com.example.ui.theme.accentColorOptions
import com.example.ui.theme.contrastInkFor
import com.example.ui.theme.parseHexColor
import com.example.ui.theme.resolveAccessibleAccent

/**
 * No state is remembered here, so each edit must round-trip through the caller: an onXChanged
 * lambda updates the state, and the new uiState recomposes this screen. If a caller ignores a
 * callback, the matching field does not change on screen.
 */
@Composable
fun RegisterScreen(
    uiState: RegisterUiState,
    onDisplayNameChanged: (String) -> Unit,
    onUsernameChanged: (String) -> Unit,
    onBioChanged: (String) -> Unit,
    onAvatarColorSelected: (String) -> Unit,
    onDiscoverableChanged: (Boolean) -> Unit,
    onSubmitRegister: () -> Unit,
    onNavigateToLogin: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The tokens come from a composition local and supply the theme-dependent colors and the
    // isDark flag used for tinting below.
    val tokens = LocalDlTokens.current
    // The handle shown in the preview card, in the username supporting text and in the
    // discoverable description comes from previewHandle rather than the raw username field, so all
    // three places always show the same string.
    val resolvedHandle = uiState.previewHandle
    val username = resolvedHandle
    // A blank display name, whether empty or whitespace only, falls back to a localized
    // placeholder. Otherwise previewDisplayName from state is used instead of the raw displayName.
    // Both the avatar label and the card title use this value.
    val previewDisplayName = if (uiState.displayName.isBlank()) {
        stringResource(id = R.string.auth_new_member_preview)
    } else {
        uiState.previewDisplayName
    }
    // The accent is resolved once per recomposition from the selected hex and the dark flag. It is
    // used for the card border at 42% alpha and for the handle text.
    val accentColor = resolveAccessibleAccent(uiState.avatarColorHex, tokens.isDark)

    // The testTag values are plain string identifiers attached to semantics. Changing one changes
    // how a test must locate that node.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .testTag("register_screen"),
        verticalArrangement = Arrangement.spacedBy(DlSpacing.md),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(
                onClick = onNavigateToLogin,
                modifier = Modifier.testTag("back_to_login_button")
            ) {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = stringResource(id = R.string.auth_back_to_login),
                    tint = MaterialTheme.colorScheme.primary
                )
            }

            Spacer(modifier = Modifier.width(6.dp))

            // weight(1f) gives the title column the width left after the back button and spacer,
            // so long titles wrap instead of pushing past the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = stringResource(id = R.string.auth_register_title),
                    style = MaterialTheme.typography.headlineMedium,
                    color = tokens.textPrimary
                )
                Text(
                    text = stringResource(id = R.string.auth_register_subtitle),
                    style = MaterialTheme.typography.bodySmall,
                    color = tokens.textSecondary
                )
            }
        }

        // The preview card redraws on every state change, so it tracks typing in the fields below
        // it.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            color = tokens.surfaceElevated,
            border = BorderStroke(1.dp, accentColor.copy(alpha = 0.42f))
        ) {
            Row(
                modifier = Modifier.padding(DlSpacing.base),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // subtitleState is the fixed literal "ONLINE", so the preview avatar shows that
                // state whatever the form contains.
                DlAvatar(
                    name = previewDisplayName,
                    accent = uiState.avatarColorHex,
                    status = "ONLINE",
                    size = 56.dp
                )
                Spacer(modifier = Modifier.width(14.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = previewDisplayName,
                        style = MaterialTheme.typography.titleLarge,
                        color = tokens.textPrimary
                    )
                    Text(
                        text = "@$username",
                        style = MaterialTheme.typography.labelMedium,
                        color = accentColor
                    )
                    // The bio is trimmed before the blank check, so a whitespace-only bio shows
                    // the default text. maxLines = 1 keeps the card compact even though the bio
                    // input itself accepts several lines.
                    Text(
                        text = uiState.bio.trim().ifBlank { stringResource(id = R.string.auth_default_bio) },
                        style = MaterialTheme.typography.bodySmall,
                        color = tokens.textSecondary,
                        maxLines = 1
                    )
                }
            }
        }

        DlTextField(
            value = uiState.displayName,
            onValueChange = onDisplayNameChanged,
            label = stringResource(id = R.string.auth_display_name_label),
            placeholder = stringResource(id = R.string.auth_display_name_placeholder),
            leadingIcon = Icons.Filled.Badge,
            modifier = Modifier.testTag("register_display_name_input")
        )

        // The supporting text formats the resolved handle into the resource. For example, a
        // previewHandle of "ana_b" is passed as the string's argument, whatever raw text the field
        // holds.
        DlTextField(
            value = uiState.username,
            onValueChange = onUsernameChanged,
            label = stringResource(id = R.string.auth_username_label),
            placeholder = stringResource(id = R.string.auth_username_placeholder),
            leadingIcon = Icons.Filled.AlternateEmail,
            supportingText = stringResource(id = R.string.auth_username_supporting, username),
            modifier = Modifier.testTag("register_username_input")
        )

        // singleLine = false with minLines = 2 lets the bio grow from a two-line minimum.
        DlTextField(
            value = uiState.bio,
            onValueChange = onBioChanged,
            label = stringResource(id = R.string.auth_bio_label),
            singleLine = false,
            minLines = 2,
            modifier = Modifier.testTag("register_bio_input")
        )

        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                text = stringResource(id = R.string.auth_accent_label),
                style = MaterialTheme.typography.labelLarge,
                color = tokens.textSecondary
            )
            // The horizontal scroll lets options beyond the screen width scroll instead of being
            // clipped. rememberScrollState keeps the offset across recompositions.
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
                modifier = Modifier.horizontalScroll(rememberScrollState())
            ) {
                // Each option is destructured into a (name, hex) pair. The lowercased name is both
                // the localization key and the test tag suffix: "Emerald" becomes "emerald", which
                // gives the tag register_color_emerald.
                accentColorOptions.forEach { (name, hexVal) ->
                    val id = name.lowercase()
                    // Five known names map to localized strings, and any other name passes through
                    // unchanged. The result only feeds the check mark's content description.
                    val safeColorName = when (id) {
                        "emerald" -> stringResource(id = R.string.color_emerald)
                        "indigo" -> stringResource(id = R.string.color_indigo)
                        "cyan" -> stringResource(id = R.string.color_cyan)
                        "amber" -> stringResource(id = R.string.color_amber)
                        "crimson" -> stringResource(id = R.string.color_crimson)
                        else -> name
                    }
                    val swatch = parseHexColor(hexVal)
                    // Selection is a case-insensitive string comparison, so a state value of
                    // "#ABCDEF" matches an option listed as "#abcdef". If two options share a hex
                    // value, both render as selected.
                    val selected = uiState.avatarColorHex.equals(hexVal, ignoreCase = true)
                    // The modifier order matters. clip comes before background, border and
                    // clickable, so the tinted fill, the ring and the touch ripple are all
                    // circular. The fill alpha is 0.2 in dark theme and 0.14 in light. The ring is
                    // 2.5dp in the resolved accent when selected, otherwise 1dp in hairline.
                    Box(
                        modifier = Modifier
                            .size(48.dp)
                            .clip(CircleShape)
                            .background(swatch.copy(alpha = if (tokens.isDark) 0.2f else 0.14f))
                            .border(
                                width = if (selected) 2.5.dp else 1.dp,
                                color = if (selected) {
                                    resolveAccessibleAccent(hexVal, tokens.isDark)
                                } else {
                                    tokens.hairline
                                },
                                shape = CircleShape
                            )
                            .clickable { onAvatarColorSelected(hexVal) }
                            .testTag("register_color_$id"),
                        contentAlignment = Alignment.Center
                    ) {
                        // The inner 26dp circle shows the raw swatch color at full opacity, unlike
                        // the translucent outer ring.
                        Box(
                            modifier = Modifier
                                .size(26.dp)
                                .clip(CircleShape)
                                .background(swatch),
                            contentAlignment = Alignment.Center
                        ) {
                            // The check mark is drawn only on the selected option. Its tint comes
                            // from contrastInkFor applied to the raw swatch, not to the resolved
                            // accent, so it contrasts with the inner circle it sits on.
                            if (selected) {
                                Icon(
                                    Icons.Filled.Check,
                                    contentDescription = stringResource(id = R.string.auth_color_selected_cd, safeColorName),
                                    modifier = Modifier.size(16.dp),
                                    tint = contrastInkFor(swatch)
                                )
                            }
                        }
                    }
                }
            }
        }

        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
            color = tokens.surfaceSubtle,
            border = BorderStroke(1.dp, tokens.hairline)
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = stringResource(id = R.string.auth_discoverable_title),
                        style = MaterialTheme.typography.titleMedium,
                        color = tokens.textPrimary
                    )
                    // The description is formatted with the same resolved handle as the preview
                    // card.
                    Text(
                        text = stringResource(
                            id = R.string.auth_discoverable_desc,
                            username
                        ),
                        style = MaterialTheme.typography.bodySmall,
                        color = tokens.textSecondary
                    )
                }
                // The switch is controlled: checked always mirrors uiState.discoverable, so
                // toggling has no visible effect until the caller updates state.
                Switch(
                    checked = uiState.discoverable,
                    onCheckedChange = onDiscoverableChanged,
                    modifier = Modifier.testTag("register_discoverable_switch")
                )
            }
        }

        // The banner appears only when combinedError is non-null. A null value removes it entirely
        // rather than leaving an empty slot.
        uiState.combinedError?.let { error ->
            AuthErrorBanner(error = error)
        }

        // While isLoading is true, the label switches to the creating-account text. The button is
        // also disabled, which blocks repeated submits, and isLoading is forwarded so the
        // component can show its own progress treatment. defaultMinSize keeps the button at least
        // 52dp tall while allowing it to grow.
        DlPrimaryButton(
            text = if (uiState.isLoading) {
                stringResource(id = R.string.auth_creating_account)
            } else {
                stringResource(id = R.string.auth_google_register_cta)
            },
            onClick = onSubmitRegister,
            enabled = !uiState.isLoading,
            isLoading = uiState.isLoading,
            leadingIcon = Icons.Filled.Shield,
            modifier = Modifier
                .fillMaxWidth()
                .defaultMinSize(minHeight = 52.dp)
                .testTag("register_submit_button")
        )

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 4.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // The icon is decorative next to the text, so its content description is null. Because
            // the row aligns to Top, the 2dp top padding lines the icon up with the first text
            // line.
            Icon(
                Icons.Filled.Info,
                contentDescription = null,
                modifier = Modifier
                    .padding(top = 2.dp)
                    .size(16.dp),
                tint = MaterialTheme.colorScheme.primary
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                text = stringResource(id = R.string.auth_provider_note),
                style = MaterialTheme.typography.bodySmall,
                color = tokens.textSecondary
            )
        }

        // This row gives a second route back to sign-in, in addition to the arrow in the header.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = stringResource(id = R.string.auth_already_have_account),
                style = MaterialTheme.typography.bodySmall,
                color = tokens.textSecondary,
                textAlign = TextAlign.Center
            )
            // This button uses the same onNavigateToLogin callback as the back arrow, so both
            // exits behave identically.
            TextButton(
                onClick = onNavigateToLogin,
                modifier = Modifier.testTag("go_to_login_button")
            ) {
                Text(
                    text = stringResource(id = R.string.auth_sign_in_cta),
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.primary
                )
            }
        }
    }
}
