/*
 * Renders three developer-portal tabs as Compose screens: mini apps and plugins, OAuth clients and
 * webhooks, and docs with support. Each tab gets its lists from the caller and reports every user
 * action through lambda callbacks, so nothing is saved here. Local state is limited to form text,
 * the chosen webhook environment, a generated PKCE pair and a copied flag, all held with remember.
 * Forms check only for blank fields before calling back, then clear some fields and keep others.
 * Lists are merged, counted or cut short for display, and repository helpers are called directly
 * for PKCE generation and usage CSV export.
 */
package com.example.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.example.data.model.DeveloperPlanTier
import com.example.data.model.DeveloperSecurityEvent
import com.example.data.model.DeveloperSupportTicket
import com.example.data.model.DeveloperUsageEvent
import com.example.data.model.MiniAppListing
import com.example.data.model.OAuthApplication
import com.example.data.model.OAuthGrant
import com.example.data.model.PluginInstallation
import com.example.data.model.PluginListing
import com.example.data.model.PluginReviewStatus
import com.example.data.model.WebhookConfiguration
import com.example.data.model.WebhookDeliveryEvent
import com.example.data.repository.DeveloperEcosystemRepository
import com.example.ui.components.DlFocalCard
import com.example.ui.components.DlPrimaryButton
import com.example.ui.components.DlSecondaryButton
import com.example.ui.components.DlSectionHeader
import com.example.ui.components.DlStatusPill
import com.example.ui.components.DlTextField
import com.example.ui.theme.DlCrimson
import com.example.ui.theme.JetBrainsMonoFontFamily
import com.example.ui.theme.LocalDlTokens

/**
 * Lets a developer register a mini app, submit a plugin for review, and install, toggle or
 * uninstall marketplace plugins. Registration and submission go out through onRegisterMiniApp and
 * onSubmitPlugin. Each plugin row looks up its installation to choose between an install button
 * and toggle controls.
 */
@Composable
fun DeveloperMiniAppsAndPluginsTab(
    myMiniApps: List<MiniAppListing>,
    publishedMiniApps: List<MiniAppListing>,
    marketplacePlugins: List<PluginListing>,
    mySubmittedPlugins: List<PluginListing>,
    installations: List<PluginInstallation>,
    onRegisterMiniApp: (String, String, String) -> Unit,
    onLaunchMiniApp: (MiniAppListing) -> Unit,
    onSubmitPlugin: (String, String, String, List<String>) -> Unit,
    onInstallOrTogglePlugin: (PluginListing, Boolean) -> Unit,
    onUninstallPlugin: (String) -> Unit
) {
    val tokens = LocalDlTokens.current
    // Form fields are held with remember, so typed text survives recomposition but is lost if the
    // composition is recreated.
    var miniAppTitle by remember { mutableStateOf("") }
    // Prefilled with a scheme so the user only types the rest; because this default is not blank,
    // it already passes the URL check on register.
    var miniAppUrl by remember { mutableStateOf("https://") }
    var miniAppDescription by remember { mutableStateOf("") }

    var pluginName by remember { mutableStateOf("") }
    var pluginCapabilities by remember { mutableStateOf("") }
    // Starts at 1.0.0 and is not cleared after a submit, so the next submission reuses the last
    // version typed.
    var pluginVersion by remember { mutableStateOf("1.0.0") }

    // Own apps come first and distinctBy keeps the first item per id, so an app in both lists
    // shows its own-list copy: own [a(DRAFT)] plus published [a(LIVE), b] gives [a(DRAFT), b].
    // Recomputed only when either input list changes.
    val allMiniApps = remember(myMiniApps, publishedMiniApps) {
        (myMiniApps + publishedMiniApps).distinctBy { it.id }
    }
    // Maps pluginId to installation for the per-row lookup below; if two installations share a
    // pluginId, associateBy keeps the later one.
    val installationsByPlugin = remember(installations) {
        installations.associateBy { it.pluginId }
    }

    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        DlFocalCard {
            Text(
                "Register DL Mini App (HTTPS Sandbox)",
                color = tokens.textPrimary,
                style = MaterialTheme.typography.titleMedium
            )
            Spacer(Modifier.height(6.dp))
            DlTextField(
                value = miniAppTitle,
                onValueChange = { miniAppTitle = it },
                label = "Mini App Title",
                modifier = Modifier.testTag("miniapp_title_input")
            )
            Spacer(Modifier.height(6.dp))
            DlTextField(
                value = miniAppUrl,
                onValueChange = { miniAppUrl = it },
                label = "HTTPS Launch URL",
                modifier = Modifier.testTag("miniapp_url_input")
            )
            Spacer(Modifier.height(6.dp))
            DlTextField(
                value = miniAppDescription,
                onValueChange = { miniAppDescription = it },
                label = "Description"
            )
            Spacer(Modifier.height(8.dp))
            // Only title and URL must be non-blank; the description may be empty. After the
            // callback only the title is cleared, so the URL and description stay filled for a
            // follow-up registration.
            DlPrimaryButton(
                text = "Register Mini App",
                onClick = {
                    if (miniAppTitle.isNotBlank() && miniAppUrl.isNotBlank()) {
                        onRegisterMiniApp(miniAppTitle, miniAppUrl, miniAppDescription)
                        miniAppTitle = ""
                    }
                },
                modifier = Modifier.fillMaxWidth().testTag("register_miniapp_button")
            )
        }

        // The whole section, header included, is skipped when there are no apps; the count is
        // taken from the merged, de-duplicated list.
        if (allMiniApps.isNotEmpty()) {
            DlSectionHeader("Mini Apps (${allMiniApps.size})")
            allMiniApps.forEach { app ->
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    color = tokens.surfaceElevated,
                    border = BorderStroke(1.dp, tokens.hairline)
                ) {
                    Row(
                        modifier = Modifier.padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        // weight(1f) gives the text column the space left after the Launch button,
                        // so a long URL wraps instead of pushing the button out of the row.
                        Column(Modifier.weight(1f)) {
                            Text(app.title, color = tokens.textPrimary, style = MaterialTheme.typography.titleSmall)
                            Text(
                                "${app.status} · ${app.launchUrl}",
                                color = tokens.textSecondary,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                        // The test tag includes the app id, so tests can find each row's button on
                        // its own.
                        Button(
                            onClick = { onLaunchMiniApp(app) },
                            modifier = Modifier.testTag("launch_miniapp_${app.id}")
                        ) {
                            Text("Launch")
                        }
                    }
                }
            }
        }

        DlFocalCard {
            Text(
                "Submit Plugin to DL Marketplace",
                color = tokens.textPrimary,
                style = MaterialTheme.typography.titleMedium
            )
            Spacer(Modifier.height(6.dp))
            DlTextField(
                value = pluginName,
                onValueChange = { pluginName = it },
                label = "Plugin Name",
                modifier = Modifier.testTag("plugin_name_input")
            )
            Spacer(Modifier.height(6.dp))
            DlTextField(
                value = pluginVersion,
                onValueChange = { pluginVersion = it },
                label = "Semantic Version"
            )
            Spacer(Modifier.height(6.dp))
            DlTextField(
                value = pluginCapabilities,
                onValueChange = { pluginCapabilities = it },
                label = "Capability Summary"
            )
            Spacer(Modifier.height(8.dp))
            DlSecondaryButton(
                text = "Submit for Security Review",
                onClick = {
                    if (pluginName.isNotBlank() && pluginCapabilities.isNotBlank()) {
                        // Permissions do not come from the form: every submission requests the
                        // same fixed pair of scopes. The version is passed as typed, with no
                        // format check here.
                        onSubmitPlugin(pluginName, pluginCapabilities, pluginVersion, listOf("messages:write", "webhooks:read"))
                        pluginName = ""
                        pluginCapabilities = ""
                    }
                },
                modifier = Modifier.fillMaxWidth().testTag("submit_plugin_button")
            )
        }

        // Both counts are plain list sizes, so a plugin that is both published and yours is
        // counted in each.
        DlSectionHeader("Plugin Marketplace (${marketplacePlugins.size} published · ${mySubmittedPlugins.size} yours)")
        // Own submissions are only appended when they are not already listed in the marketplace.
        val marketplaceById = marketplacePlugins + mySubmittedPlugins.filter { mine ->
            marketplacePlugins.none { it.id == mine.id }
        }
        // Merge example: marketplace [p1, p2] and own [p2, p3] give [p1, p2, p3], with p2 shown as
        // its marketplace entry.
        marketplaceById.forEach { plugin ->
            val installation = installationsByPlugin[plugin.id]
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                color = tokens.surfaceElevated,
                border = BorderStroke(1.dp, tokens.hairline)
            ) {
                Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top
                    ) {
                        Text("${plugin.name} v${plugin.version}", color = tokens.textPrimary, style = MaterialTheme.typography.titleSmall)
                        // The pill label comes from PluginReviewStatus.fromRaw, while the install
                        // gate below compares the raw reviewStatus string directly.
                        DlStatusPill(
                            text = PluginReviewStatus.fromRaw(plugin.reviewStatus).label,
                            color = MaterialTheme.colorScheme.primary
                        )
                    }
                    Text(plugin.summary, color = tokens.textSecondary, style = MaterialTheme.typography.bodySmall)
                    Text(
                        "Permissions: ${plugin.permissions.joinToString(", ")}",
                        color = tokens.textTertiary,
                        style = MaterialTheme.typography.labelSmall
                    )
                    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        if (installation == null) {
                            // Install is enabled only when reviewStatus is exactly PUBLISHED; any
                            // other value disables the button and labels it Awaiting Review.
                            // Installing always passes true as the wanted enabled state.
                            Button(
                                onClick = { onInstallOrTogglePlugin(plugin, true) },
                                enabled = plugin.reviewStatus == "PUBLISHED",
                                modifier = Modifier.testTag("install_plugin_${plugin.id}")
                            ) {
                                Text(if (plugin.reviewStatus == "PUBLISHED") "Install" else "Awaiting Review")
                            }
                        } else {
                            // The toggle sends the opposite of the current state: an enabled
                            // installation is labelled Disable and calls back with false.
                            OutlinedButton(onClick = { onInstallOrTogglePlugin(plugin, !installation.enabled) }) {
                                Text(if (installation.enabled) "Disable" else "Enable")
                            }
                            // Uninstall passes only the plugin id, not the installation record.
                            OutlinedButton(onClick = { onUninstallPlugin(plugin.id) }) {
                                Text("Uninstall")
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Manages OAuth clients, consents and grants, plus registration of signed webhooks. Client
 * creation, consent, revocation and webhook registration go out through callbacks. PKCE pairs are
 * generated here only for display, and delivery history is read-only.
 */
@Composable
fun DeveloperOAuthAndWebhooksTab(
    oauthApps: List<OAuthApplication>,
    oauthGrants: List<OAuthGrant>,
    webhooks: List<WebhookConfiguration>,
    deliveries: List<WebhookDeliveryEvent>,
    onCreateOAuthApp: (String, String, List<String>) -> Unit,
    onGrantOAuthConsent: (String, String, List<String>) -> Unit,
    onRevokeOAuthGrant: (String) -> Unit,
    onCreateWebhook: (String, String, List<String>) -> Unit
) {
    val tokens = LocalDlTokens.current
    var oauthName by remember { mutableStateOf("") }
    // The default redirect uses the app's custom scheme; like the other defaults it is non-blank,
    // so it passes the create check without edits.
    var redirectUri by remember { mutableStateOf("dlchat://oauth/callback") }
    // Null until Generate PKCE is pressed; each press replaces the previous pair.
    var pkcePair by remember { mutableStateOf<Pair<String, String>?>(null) }
    var webhookUrl by remember { mutableStateOf("https://") }
    // The selected webhook environment, changed only by the DEV/PROD chips.
    var webhookEnv by remember { mutableStateOf("DEV") }

    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        DlFocalCard {
            Text("OAuth 2.0 + PKCE (S256)", color = tokens.textPrimary, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(6.dp))
            DlTextField(
                value = oauthName,
                onValueChange = { oauthName = it },
                label = "OAuth Client Name",
                modifier = Modifier.testTag("oauth_name_input")
            )
            Spacer(Modifier.height(6.dp))
            DlTextField(
                value = redirectUri,
                onValueChange = { redirectUri = it },
                label = "Exact Redirect URI (https:// or dlchat://)",
                modifier = Modifier.testTag("oauth_redirect_input")
            )
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Scopes are a fixed list, not user input. Only the name is cleared afterwards, so
                // the redirect URI stays for the next client.
                DlPrimaryButton(
                    text = "Create OAuth Client",
                    onClick = {
                        if (oauthName.isNotBlank() && redirectUri.isNotBlank()) {
                            onCreateOAuthApp(oauthName, redirectUri, listOf("profile:read", "messages:write"))
                            oauthName = ""
                        }
                    },
                    modifier = Modifier.weight(1f).testTag("create_oauth_client_button")
                )
                // The generated pair is kept only in local state for display; no callback on this
                // screen receives it.
                DlSecondaryButton(
                    text = "Generate PKCE",
                    onClick = { pkcePair = DeveloperEcosystemRepository.generatePkcePair() }
                )
            }
            // Destructuring takes the pair's first element as verifier and its second as
            // challenge. Only the first 24 characters of the challenge are shown, and the verifier
            // appears only as its length.
            pkcePair?.let { (verifier, challenge) ->
                Spacer(Modifier.height(6.dp))
                Text(
                    "S256 Challenge: ${challenge.take(24)}… (verifier len ${verifier.length})",
                    color = tokens.statusOnline,
                    style = MaterialTheme.typography.labelSmall.copy(fontFamily = JetBrainsMonoFontFamily)
                )
            }
        }

        // Every app row offers Approve, which sends that app's own id, name and scopes as the
        // consent request.
        oauthApps.forEach { app ->
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                color = tokens.surfaceElevated,
                border = BorderStroke(1.dp, tokens.hairline)
            ) {
                Row(
                    modifier = Modifier.padding(12.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(app.name, color = tokens.textPrimary, style = MaterialTheme.typography.titleSmall)
                        Text(
                            "Redirects: ${app.redirectUris.joinToString(", ")}",
                            color = tokens.textSecondary,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    OutlinedButton(
                        onClick = { onGrantOAuthConsent(app.id, app.name, app.scopes) }
                    ) {
                        Text("Approve")
                    }
                }
            }
        }

        if (oauthGrants.isNotEmpty()) {
            // The header counts only non-revoked grants, but the list shows all of them: with
            // three grants, one revoked, the header reads (2) and three rows appear.
            DlSectionHeader("Active OAuth Grants (${oauthGrants.count { !it.revoked }})")
            oauthGrants.forEach { grant ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // A revoked grant shows the word Revoked in place of its scopes.
                    Text(
                        "${grant.clientName} (${if (grant.revoked) "Revoked" else grant.scopes.joinToString(", ")})",
                        color = tokens.textSecondary,
                        style = MaterialTheme.typography.bodySmall
                    )
                    // Revoke is shown only for live grants, so a revoked grant offers no second
                    // revoke from here.
                    if (!grant.revoked) {
                        OutlinedButton(onClick = { onRevokeOAuthGrant(grant.id) }) {
                            Text("Revoke")
                        }
                    }
                }
            }
        }

        DlFocalCard {
            Text("Signed Webhooks (HMAC-SHA256)", color = tokens.textPrimary, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(6.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // The two chips act as a single choice: selected is derived from webhookEnv, so
                // picking one deselects the other.
                listOf("DEV", "PROD").forEach { env ->
                    FilterChip(
                        selected = webhookEnv == env,
                        onClick = { webhookEnv = env },
                        label = { Text(env) }
                    )
                }
            }
            Spacer(Modifier.height(6.dp))
            DlTextField(
                value = webhookUrl,
                onValueChange = { webhookUrl = it },
                label = "Target URL (HTTPS required in PROD)",
                modifier = Modifier.testTag("webhook_url_input")
            )
            Spacer(Modifier.height(8.dp))
            DlPrimaryButton(
                text = "Register Webhook",
                onClick = {
                    if (webhookUrl.isNotBlank()) {
                        onCreateWebhook(webhookUrl, webhookEnv, listOf("message.created", "bot.command", "order.updated"))
                        webhookUrl = "https://"
                    }
                },
                modifier = Modifier.fillMaxWidth().testTag("create_webhook_button")
            )
        }

        // Only the secret prefix is shown, followed by an ellipsis.
        webhooks.forEach { webhook ->
            Text(
                "• ${webhook.environment} ${webhook.targetUrl} · Secret ${webhook.secretPrefix}…",
                color = tokens.textSecondary,
                style = MaterialTheme.typography.bodySmall
            )
        }
        // The header shows the full delivery count, but only the first five in list order are
        // drawn, so the caller's ordering decides which five appear.
        if (deliveries.isNotEmpty()) {
            DlSectionHeader("Recent Webhook Deliveries (${deliveries.size})")
            // Deliveries with status DEAD_LETTER are drawn in crimson; every other status uses the
            // secondary text colour.
            deliveries.take(5).forEach { delivery ->
                Text(
                    "${delivery.eventType} → ${delivery.deliveryStatus} (HTTP ${delivery.httpStatus}, attempt ${delivery.attempt})",
                    color = if (delivery.deliveryStatus == "DEAD_LETTER") DlCrimson else tokens.textSecondary,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
    }
}

/**
 * Shows API and SDK reference text, plan quota figures, usage CSV export, developer ticket
 * submission and recent security alerts. Only the ticket goes through a callback; the CSV export
 * writes to the system clipboard directly.
 */
@Composable
fun DeveloperDocsSdksSupportTab(
    planTier: DeveloperPlanTier,
    usageEvents: List<DeveloperUsageEvent>,
    tickets: List<DeveloperSupportTicket>,
    securityEvents: List<DeveloperSecurityEvent>,
    onSubmitTicket: (String, String, String) -> Unit
) {
    // The context is needed to get the clipboard system service in the export click handler.
    val context = LocalContext.current
    val tokens = LocalDlTokens.current
    var ticketSubject by remember { mutableStateOf("") }
    var ticketQuestion by remember { mutableStateOf("") }
    // Once an export sets it, it stays true for as long as this composition lives, so the button
    // keeps reading Usage CSV Copied on later exports.
    var usageCsvCopied by remember { mutableStateOf(false) }

    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        DlFocalCard {
            Text("Public REST API & Official SDKs", color = tokens.textPrimary, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(6.dp))
            Text(
                "Endpoints: GET /api/v1/openapi.json, POST /api/v1/messages, GET /api/v1/businesses, POST /api/v1/bots/{id}/events, POST /oauth/token (PKCE S256).",
                color = tokens.textSecondary,
                style = MaterialTheme.typography.bodySmall
            )
            Spacer(Modifier.height(6.dp))
            // The quota line reads label, per-minute rate, daily quota and app limit straight from
            // the plan tier fields.
            Text(
                "Plan Quota (${planTier.label}): ${planTier.requestsPerMinute} req/min · ${planTier.dailyQuota} req/day · up to ${planTier.maxApps} apps.",
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelMedium
            )
            Spacer(Modifier.height(6.dp))
            Text(
                "SDKs in workspace: TypeScript (@dlchat/sdk), Python (dlchat-sdk), Kotlin (com.dlchat:sdk), and Developer CLI (`dl init`, `dl dev`).",
                color = tokens.textSecondary,
                style = MaterialTheme.typography.bodySmall.copy(fontFamily = JetBrainsMonoFontFamily)
            )
            Spacer(Modifier.height(8.dp))
            // The CSV is built at click time from the usageEvents of the current composition. The
            // as? cast yields null if the service is not a ClipboardManager, and the ?. call then
            // skips copying.
            DlSecondaryButton(
                text = if (usageCsvCopied) "Usage CSV Copied" else "Export Usage Analytics CSV",
                onClick = {
                    val csv = DeveloperEcosystemRepository.buildUsageAnalyticsCsv(usageEvents)
                    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                    clipboard?.setPrimaryClip(ClipData.newPlainText("DL Developer Usage CSV", csv))
                    usageCsvCopied = true
                },
                modifier = Modifier.fillMaxWidth()
            )
        }

        DlFocalCard {
            Text("Developer Support (${tickets.size} open)", color = tokens.textPrimary, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(6.dp))
            DlTextField(
                value = ticketSubject,
                onValueChange = { ticketSubject = it },
                label = "Ticket Subject",
                modifier = Modifier.testTag("dev_ticket_subject_input")
            )
            Spacer(Modifier.height(6.dp))
            DlTextField(
                value = ticketQuestion,
                onValueChange = { ticketQuestion = it },
                label = "API / SDK / Review Question",
                singleLine = false,
                minLines = 2
            )
            Spacer(Modifier.height(8.dp))
            // Both subject and question must be non-blank. The category argument is always API,
            // whatever the question, and both fields are cleared after the callback.
            DlPrimaryButton(
                text = "Open Developer Ticket",
                onClick = {
                    if (ticketSubject.isNotBlank() && ticketQuestion.isNotBlank()) {
                        onSubmitTicket(ticketSubject, "API", ticketQuestion)
                        ticketSubject = ""
                        ticketQuestion = ""
                    }
                },
                modifier = Modifier.fillMaxWidth().testTag("submit_dev_ticket_button")
            )
        }

        // As with deliveries, the header counts all security events, but only the first five in
        // list order are listed.
        if (securityEvents.isNotEmpty()) {
            DlSectionHeader("Developer Security Alerts (${securityEvents.size})")
            securityEvents.take(5).forEach { event ->
                Text(
                    "• [${event.severity}] ${event.title}: ${event.detail}",
                    color = tokens.textSecondary,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}
