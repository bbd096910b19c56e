/*
 * The settings card for the Legion identity: shows whether the account is linked (with the legion
 * badge, unit and status), the token session and the client configuration, and links the account
 * by the OAuth authorization (the dlchat:// callback reaches MainActivity), by a pending
 * authorization code, or by a pasted access token; a linked session can be refreshed, verified
 * and disconnected. Outcomes arrive through the view model's status banner.
 */
package com.example.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.core.DeathLegionOAuthClient
import com.example.data.model.UiState
import com.example.ui.components.DlCard
import com.example.ui.components.DlPrimaryButton
import com.example.ui.components.DlSecondaryButton
import com.example.ui.components.DlStatusPill
import com.example.ui.components.DlTextField
import com.example.ui.theme.DlCrimson
import com.example.ui.viewmodel.DlChatViewModel
import java.text.DateFormat
import java.util.Date

/**
 * Every visible part comes from two inputs: the view model's profile and banner flows, and what
 * DeathLegionOAuthClient has stored on the device. The buttons call the view model's v3 actions or
 * open the browser, and the token field is the only local state they change.
 */
@Composable
fun LegionLinkCard(viewModel: DlChatViewModel) {
    val context = LocalContext.current
    // collectAsState keeps collecting for as long as the card is composed, whatever the lifecycle
    // state is.
    val profileState by viewModel.myProfileState.collectAsState()
    val banner by viewModel.statusBanner.collectAsState()
    // Any state other than Success, such as loading or an error, gives a null profile, which the
    // card then treats as unlinked.
    val profile = (profileState as? UiState.Success)?.data
    // The OAuth client keeps its session and pending code in its own preferences; every action
    // ends with a banner or a profile change, so both are read again then.
    val session = remember(profile, banner) { DeathLegionOAuthClient.getTokenSession(context) }
    val pendingCode = remember(profile, banner) { DeathLegionOAuthClient.getPendingAuthCode(context) }
    // This call is keyed on nothing, so the configuration is read once when the card enters
    // composition; a later change is seen only after the card leaves and re-enters composition.
    val config = remember { DeathLegionOAuthClient.getConfig(context) }
    val secretConfigured = DeathLegionOAuthClient.configuredBuildSecret().isNotBlank()
    // Linking is judged only by a non-blank legionUserId, and a null profile counts as unlinked.
    val linked = !profile?.legionUserId.isNullOrBlank()
    // rememberSaveable keeps a half-typed token across rotation and activity recreation.
    var tokenInput by rememberSaveable { mutableStateOf("") }

    DlCard(modifier = Modifier.fillMaxWidth()) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(stringResource(R.string.settings_legion_card_title), style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
            if (linked) DlStatusPill(text = stringResource(R.string.settings_legion_connected))
        }
        // A true linked value already implies a non-null profile, but this explicit check is what
        // lets the compiler smart-cast profile below.
        if (linked && profile != null) {
            Text(stringResource(R.string.settings_legion_linked_sub))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                DlStatusPill(text = stringResource(R.string.legion_app_badge))
                profile.legionMemberNumber?.takeIf { it.isNotBlank() }?.let { DlStatusPill(text = it) }
            }
            // Missing fields print as empty text, so a profile without a username shows a bare @.
            Text("@${profile.legionUsername.orEmpty()}")
            Text("${stringResource(R.string.legion_dossier_unit)}: ${profile.legionPrimaryUnit.orEmpty()}")
            Text("${stringResource(R.string.legion_dossier_status)}: ${profile.legionVerificationStatus.orEmpty()}")
        } else {
            Text(stringResource(R.string.settings_legion_unlinked_sub))
        }

        if (config.tokenExchangeProxyUrl.isNotBlank()) Text(stringResource(R.string.legion_client_configured), style = MaterialTheme.typography.bodySmall)
        if (secretConfigured) Text(stringResource(R.string.legion_secret_configured), style = MaterialTheme.typography.bodySmall)
        // The hint appears only when neither a token-exchange proxy nor a build secret is set;
        // when both are set, both confirmation lines show.
        if (config.tokenExchangeProxyUrl.isBlank() && !secretConfigured) {
            Text(stringResource(R.string.legion_secret_missing_hint), color = DlCrimson, style = MaterialTheme.typography.bodySmall)
        }
        Text("${stringResource(R.string.legion_callback_label)}: ${config.redirectUri}", style = MaterialTheme.typography.bodySmall)

        if (session != null) {
            // Expiry is checked against the device clock only when the card recomposes, so an open
            // card keeps showing the session as active after that time passes, until something
            // else recomposes it.
            if (session.expiresAtEpochMs > System.currentTimeMillis()) {
                Text(stringResource(R.string.legion_session_active_until, DateFormat.getDateTimeInstance().format(Date(session.expiresAtEpochMs))))
            } else {
                Text(stringResource(R.string.legion_session_expired), color = DlCrimson)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Refresh and verify are still offered for an expired session, because only the
                // presence of a session gates this row.
                DlSecondaryButton(text = stringResource(R.string.legion_refresh_session_btn), onClick = { viewModel.v3.refreshDeathLegionSession(context) })
                DlSecondaryButton(text = stringResource(R.string.legion_verify_token_btn), onClick = { viewModel.v3.introspectDeathLegionSession(context) })
            }
        }
        // Disconnect shows for a linked profile, for a stored session, or for both, so a session
        // left without a linked profile can still be cleared.
        if (linked || session != null) {
            DlSecondaryButton(text = stringResource(R.string.legion_disconnect_btn), onClick = { viewModel.v3.disconnectDeathLegion(context) })
        }

        if (pendingCode != null) {
            Text(stringResource(R.string.legion_pending_code_banner))
            DlPrimaryButton(text = stringResource(R.string.legion_complete_pending_btn), onClick = { viewModel.v3.completePendingDeathLegionAuthCode(context) })
        }

        // Opens the service's sign-in page; its answer comes back as a dlchat://oauth/callback link.
        DlPrimaryButton(
            text = stringResource(if (linked) R.string.settings_legion_relink else R.string.settings_legion_connect),
            onClick = {
                val url = DeathLegionOAuthClient.buildAuthorizationUrl(context)
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        )
        DlTextField(value = tokenInput, onValueChange = { tokenInput = it }, label = stringResource(R.string.settings_legion_token_label), modifier = Modifier.testTag("legion_token_input"))
        // The button is enabled only for non-blank input; the token is trimmed before linking, and
        // the field is cleared right after the call whatever the outcome.
        DlSecondaryButton(
            text = stringResource(R.string.settings_legion_token_btn),
            enabled = tokenInput.isNotBlank(),
            onClick = {
                viewModel.v3.linkDeathLegionWithAccessToken(context, tokenInput.trim())
                tokenInput = ""
            }
        )
    }
}
