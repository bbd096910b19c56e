/*
 * Draws the admin moderation screens for business verifications, developer applications, plugins
 * and mini apps as stacked Compose cards. Both composables keep no state: the caller passes in the
 * lists, and each button hands its decision back through a callback with the record or its id, a
 * target status string and sometimes a fixed note. A card changes only when the caller recomposes
 * with new lists. Every card reads the same colours from LocalDlTokens. Status pills show the
 * label from each status enum's fromRaw, except mini apps, which show the raw status string.
 */
package com.example.ui.screens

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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.example.data.model.BusinessVerificationRecord
import com.example.data.model.BusinessVerificationStatus
import com.example.data.model.DeveloperAppStatus
import com.example.data.model.DeveloperApplication
import com.example.data.model.MiniAppListing
import com.example.data.model.PluginListing
import com.example.data.model.PluginReviewStatus
import com.example.ui.components.DlSectionHeader
import com.example.ui.components.DlStatusPill
import com.example.ui.theme.LocalDlTokens

/**
 * Lists every verification record as a card. The callback receives the record, an approve flag
 * (true approves, false rejects) and a fixed note for the reviewer.
 */
@Composable
fun AdminBusinessVerificationsSection(
    verifications: List<BusinessVerificationRecord>,
    onReviewVerification: (BusinessVerificationRecord, Boolean, String) -> Unit
) {
    // Read once per composition and shared by all cards, so a theme change recomposes the whole
    // section.
    val tokens = LocalDlTokens.current
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The count covers every record, not just pending ones. With three records of which one is
        // SUBMITTED, the header shows (3), but only one card has buttons.
        DlSectionHeader("Business Verification Queue (${verifications.size})")
        // An empty list shows only this placeholder line under the header.
        if (verifications.isEmpty()) {
            Text("No business verification submissions yet.", color = tokens.textSecondary, style = MaterialTheme.typography.bodySmall)
        } else {
            verifications.forEach { record ->
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                    color = tokens.surfaceElevated,
                    border = BorderStroke(1.dp, tokens.hairline),
                ) {
                    Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                            Text(record.businessName, color = tokens.textPrimary, style = MaterialTheme.typography.titleMedium)
                            // The pill shows the enum's label for the raw status, not the stored
                            // string itself.
                            DlStatusPill(BusinessVerificationStatus.fromRaw(record.status).label, MaterialTheme.colorScheme.primary)
                        }
                        Text(
                            "${record.category} · ${record.websiteUrl} · ${record.contactEmail}",
                            color = tokens.textSecondary,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // A note that is empty or only whitespace is skipped, so no bare "Docs:"
                        // line appears.
                        if (record.documentNote.isNotBlank()) {
                            Text("Docs: ${record.documentNote}", color = tokens.textTertiary, style = MaterialTheme.typography.labelSmall)
                        }
                        // Review actions are only offered for pending submissions
                        if (record.status == "SUBMITTED") {
                            // The check is an exact, case-sensitive match on the raw string, so
                            // "submitted" or any other value gets no buttons.
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                                // Approval always sends the same note, whatever the record.
                                Button(onClick = { onReviewVerification(record, true, "Verified by DL Admin") }, modifier = Modifier.testTag("admin_verification_approve_${record.id}")) {
                                    Text("Approve")
                                }
                                // Rejection and a request for more documents are one action: both
                                // send false with this single note.
                                OutlinedButton(
                                    onClick = { onReviewVerification(record, false, "Additional documentation needed") },
                                ) {
                                    Text("Reject / More Docs")
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Lays out three groups in a fixed order: developer apps, then plugins, then mini apps, even
 * though mini apps come before plugins in the parameter list. Developer apps and mini apps report
 * back by id and status string. Plugins report the whole listing plus a status and a note.
 */
@Composable
fun AdminDeveloperMarketplaceSection(
    devApps: List<DeveloperApplication>,
    miniApps: List<MiniAppListing>,
    plugins: List<PluginListing>,
    onReviewDevApp: (String, String) -> Unit,
    onReviewMiniApp: (String, String) -> Unit,
    onReviewPlugin: (PluginListing, String, String) -> Unit
) {
    val tokens = LocalDlTokens.current
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // This group has no empty-state text. An empty list leaves only the header, showing (0).
        DlSectionHeader("Developer Applications (${devApps.size})")
        devApps.forEach { app ->
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
                color = tokens.surfaceElevated,
                border = BorderStroke(1.dp, tokens.hairline),
            ) {
                Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                        Text(app.name, color = tokens.textPrimary, style = MaterialTheme.typography.titleSmall)
                        DlStatusPill(DeveloperAppStatus.fromRaw(app.status).label, MaterialTheme.colorScheme.primary)
                    }
                    Text("${app.appType} · ${app.environment}", color = tokens.textSecondary, style = MaterialTheme.typography.bodySmall)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        // Both buttons appear whatever the app's current status, so an app that is
                        // already published can be published again.
                        Button(onClick = { onReviewDevApp(app.id, "PUBLISHED") }, modifier = Modifier.testTag("admin_devapp_publish_${app.id}")) { Text("Publish") }
                        OutlinedButton(onClick = { onReviewDevApp(app.id, "SUSPENDED") }) { Text("Suspend") }
                    }
                }
            }
        }

        // Adds 4dp to the column's 12dp spacing, so the gap before the next header is wider than
        // the gap between cards.
        Spacer(modifier = Modifier.height(4.dp))
        // Like the developer group, this one has no placeholder, and its count includes every
        // listing in any review status.
        DlSectionHeader("Plugin Marketplace Moderation (${plugins.size})")
        plugins.forEach { plugin ->
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
                color = tokens.surfaceElevated,
                border = BorderStroke(1.dp, tokens.hairline),
            ) {
                Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                        // The version string is prefixed with "v", so name "Maps" and version
                        // "1.2" read "Maps v1.2".
                        Text(plugin.name + " v" + plugin.version, color = tokens.textPrimary, style = MaterialTheme.typography.titleSmall)
                        DlStatusPill(PluginReviewStatus.fromRaw(plugin.reviewStatus).label, MaterialTheme.colorScheme.primary)
                    }
                    Text(plugin.summary, color = tokens.textSecondary, style = MaterialTheme.typography.bodySmall)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        // Each of the three outcomes pairs a status string with its own fixed
                        // note. Every call passes the whole listing, so the caller gets all of its
                        // fields, not just an id.
                        Button(onClick = { onReviewPlugin(plugin, "PUBLISHED", "Approved for DL Marketplace") }) {
                            Text("Approve")
                        }
                        OutlinedButton(onClick = { onReviewPlugin(plugin, "REJECTED", "Manifest permissions require adjustment") }) {
                            Text("Reject")
                        }
                        OutlinedButton(onClick = { onReviewPlugin(plugin, "SUSPENDED", "Suspended by marketplace moderation") }) {
                            Text("Suspend")
                        }
                    }
                }
            }
        }

        // Unlike the other two groups, mini apps are left out entirely when the list is empty,
        // header and spacer included.
        if (miniApps.isNotEmpty()) {
            Spacer(modifier = Modifier.height(4.dp))
            DlSectionHeader("Mini Apps (${miniApps.size})")
            miniApps.forEach { miniApp ->
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                    color = tokens.surfaceElevated,
                    border = BorderStroke(1.dp, tokens.hairline),
                ) {
                    Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                            Text(miniApp.title, color = tokens.textPrimary, style = MaterialTheme.typography.titleSmall)
                            // The stored status string is shown as is, with no enum mapping, so
                            // whatever casing it has reaches the screen unchanged.
                            DlStatusPill(miniApp.status, MaterialTheme.colorScheme.primary)
                        }
                        Text(miniApp.launchUrl, color = tokens.textSecondary, style = MaterialTheme.typography.bodySmall)
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                            // Sends the same two status strings as the developer app buttons,
                            // through a separate callback.
                            Button(onClick = { onReviewMiniApp(miniApp.id, "PUBLISHED") }) { Text("Publish") }
                            OutlinedButton(onClick = { onReviewMiniApp(miniApp.id, "SUSPENDED") }) { Text("Suspend") }
                        }
                    }
                }
            }
        }
    }
}
