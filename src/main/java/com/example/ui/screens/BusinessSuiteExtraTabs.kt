/*
 * Compose screens for four tabs of a business suite: bookings, campaigns with analytics, creator
 * and organization setup, and verification with notifications. Each composable keeps its form
 * input in local remembered state and renders lists passed in by the caller. It never writes data
 * itself; every action goes through a callback parameter, or through the repository's CSV builder
 * for the analytics export. After a successful submit some forms clear only selected fields, so a
 * repeat entry can reuse the rest.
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
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.example.data.model.BookingStatus
import com.example.data.model.BusinessAccount
import com.example.data.model.BusinessBooking
import com.example.data.model.BusinessCampaign
import com.example.data.model.BusinessMember
import com.example.data.model.BusinessOrder
import com.example.data.model.BusinessVerificationRecord
import com.example.data.model.BusinessVerificationStatus
import com.example.data.model.CreatorProfile
import com.example.data.model.NotificationCenterItem
import com.example.data.model.OrganizationWorkspace
import com.example.data.repository.BusinessEcosystemRepository
import com.example.ui.components.DlFocalCard
import com.example.ui.components.DlPrimaryButton
import com.example.ui.components.DlSecondaryButton
import com.example.ui.components.DlSectionHeader
import com.example.ui.components.DlStatusPill
import com.example.ui.components.DlTextField
import com.example.ui.theme.DlSpacing
import com.example.ui.theme.LocalDlTokens

/**
 * Booking tab: collects a client name, a service and a lead time, then reports a one-hour slot
 * through onScheduleBooking, and lists the bookings it was given. The form only appears when an
 * account exists.
 */
@Composable
fun BusinessBookingsTabContent(
    account: BusinessAccount?,
    bookings: List<BusinessBooking>,
    onScheduleBooking: (BusinessAccount?, String, String, Long, Long) -> Unit
) {
    val tokens = LocalDlTokens.current
    // Form state is remembered without keys, so typed values survive recomposition and a change of
    // account; they are not reset after booking.
    var customerName by remember { mutableStateOf("") }
    var serviceInput by remember { mutableStateOf("Strategy Consultation") }
    // Lead time in hours before the slot starts, not the slot's length; the default of 2 matches
    // the first chip.
    var durationHours by remember { mutableIntStateOf(2) }

    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        DlFocalCard {
            Text("Appointment & Service Booking", color = tokens.textPrimary, style = MaterialTheme.typography.titleMedium)
            // With no account the form is replaced by a notice, so onScheduleBooking is only ever
            // called with a non-null account from this screen even though its type allows null.
            if (account == null) {
                Spacer(Modifier.height(4.dp))
                Text("No business available for booking yet.", color = tokens.textSecondary, style = MaterialTheme.typography.bodySmall)
            } else {
                Spacer(Modifier.height(8.dp))
                DlTextField(
                    value = customerName,
                    onValueChange = { customerName = it },
                    label = "Client Name",
                    modifier = Modifier.testTag("booking_customer_input")
                )
                Spacer(Modifier.height(6.dp))
                DlTextField(
                    value = serviceInput,
                    onValueChange = { serviceInput = it },
                    label = "Service"
                )
                Spacer(Modifier.height(6.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    // Each chip both shows and sets durationHours, so exactly one of 2, 4, 8 or 24
                    // is always selected.
                    for (hours in listOf(2, 4, 8, 24)) {
                        FilterChip(
                            selected = durationHours == hours,
                            onClick = { durationHours = hours },
                            label = { Text("+${hours}h slot") }
                        )
                    }
                }
                Spacer(Modifier.height(8.dp))
                // The start is now plus the chosen lead time and the end is always one hour after
                // the start, e.g. 2 h gives start = now + 7,200,000 ms, end = start + 3,600,000
                // ms. durationHours * 3600 stays an Int (at most 86,400) before * 1000L widens it
                // to Long. Name and service are passed exactly as typed, with no blank check here.
                DlPrimaryButton(
                    text = "Book 60-min Slot",
                    onClick = {
                        val now = System.currentTimeMillis()
                        val startTime = now + durationHours * 3600 * 1000L
                        val endTime = startTime + 3600 * 1000L // 1 hr session
                        onScheduleBooking(account, customerName, serviceInput, startTime, endTime)
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("schedule_booking_button")
                )
            }
        }

        // The count in the header is the size of the list as given; no filtering by status happens
        // here.
        DlSectionHeader("Scheduled Slots (${bookings.size})")

        bookings.forEach { booking ->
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
                    Column {
                        Text(booking.serviceName, color = tokens.textPrimary, style = MaterialTheme.typography.titleSmall)
                        Text("Client: ${booking.customerName}", color = tokens.textSecondary, style = MaterialTheme.typography.bodySmall)
                    }
                    // The raw status string goes through BookingStatus.fromRaw and only its label
                    // is shown; every pill uses the primary colour whatever the status.
                    DlStatusPill(text = BookingStatus.fromRaw(booking.status).label, color = MaterialTheme.colorScheme.primary)
                }
            }
        }
    }
}

/**
 * Analytics and campaign tab: shows totals over the given orders, bookings and campaigns, exports
 * a CSV to the clipboard, and sends a broadcast through onCreateCampaign.
 */
@Composable
fun BusinessCampaignsAndAnalyticsTab(
    account: BusinessAccount?,
    orders: List<BusinessOrder>,
    bookings: List<BusinessBooking>,
    campaigns: List<BusinessCampaign>,
    recipientCount: Int,
    onCreateCampaign: (String, String, String, String, Int) -> Unit
) {
    val context = LocalContext.current
    val tokens = LocalDlTokens.current
    var title by remember { mutableStateOf("") }
    var announcement by remember { mutableStateOf("") }
    var audience by remember { mutableStateOf("VIP") }
    // Holds the last exported CSV; null until the export button is pressed, which is what hides
    // the confirmation line.
    var csvExport by remember { mutableStateOf<String?>(null) }

    // Recomputed only when the orders list changes. Orders whose status is exactly "CANCELLED" are
    // excluded, e.g. 1250 + 800 with a cancelled 500 gives 2050 cents.
    val totalRevenueCents = remember(orders) {
        orders.filter { it.status != "CANCELLED" }.sumOf { it.totalCents }
    }

    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        DlFocalCard {
            Text("Business Analytics Summary", color = tokens.textPrimary, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(6.dp))
            // Cents are shown as currency with two decimals, e.g. 2050 becomes "20.50".
            val revStr = String.format("%.2f", totalRevenueCents / 100.0)
            Text(
                "Revenue: $${revStr} · Orders: ${orders.size} · Bookings: ${bookings.size} · Campaigns: ${campaigns.size}",
                color = tokens.textSecondary,
                style = MaterialTheme.typography.bodySmall
            )
            Spacer(Modifier.height(8.dp))
            // Builds the CSV from the current orders and bookings, stores it to show the
            // confirmation, then copies it as plain text. The as? cast yields null instead of
            // throwing when the service is not a ClipboardManager, and the copy is then skipped.
            DlSecondaryButton(
                text = "Export Analytics CSV",
                onClick = {
                    val csv = BusinessEcosystemRepository.buildBusinessAnalyticsCsv(orders, bookings)
                    csvExport = csv
                    val cb = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                    cb?.setPrimaryClip(ClipData.newPlainText("DL Business Analytics CSV", csv))
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("export_business_csv_button")
            )
            csvExport?.let { csv ->
                Spacer(Modifier.height(6.dp))
                // The row count is the number of lines minus one, treating the first line as a
                // header, e.g. a header plus three data lines reads "3 rows".
                Text(
                    "Copied CSV (${csv.lines().size - 1} rows) to clipboard.",
                    color = tokens.statusOnline,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }

        DlFocalCard {
            Text("Broadcast Campaign", color = tokens.textPrimary, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(6.dp))
            DlTextField(
                value = title,
                onValueChange = { title = it },
                label = "Campaign Title",
                modifier = Modifier.testTag("campaign_title_input")
            )
            Spacer(Modifier.height(6.dp))
            // Audience starts as "VIP" and is free text; it is not required and is kept after
            // sending.
            DlTextField(
                value = audience,
                onValueChange = { audience = it },
                label = "Target Audience Tag"
            )
            Spacer(Modifier.height(6.dp))
            DlTextField(
                value = announcement,
                onValueChange = { announcement = it },
                label = "Announcement Message",
                singleLine = false,
                minLines = 2
            )
            Spacer(Modifier.height(8.dp))
            // recipientCount comes from the caller and is shown in the label and forwarded
            // unchanged. Nothing is sent unless both title and announcement are non-blank. With no
            // account the business id falls back to "default". Only title and announcement are
            // cleared afterwards.
            DlPrimaryButton(
                text = "Send Broadcast (${recipientCount} recipients)",
                onClick = {
                    if (title.isNotBlank() && announcement.isNotBlank()) {
                        val bid = account?.id ?: "default"
                        onCreateCampaign(bid, title, announcement, audience, recipientCount)
                        title = ""
                        announcement = ""
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("send_campaign_button")
            )
        }
    }
}

/**
 * Creator and organization tab: edits a creator profile, creates organizations and, when an
 * account exists, adds team members, each through its own callback.
 */
@Composable
fun BusinessCreatorAndOrgTab(
    account: BusinessAccount?,
    profile: CreatorProfile?,
    organizations: List<OrganizationWorkspace>,
    teamMembers: List<BusinessMember>,
    onUpsertCreatorProfile: (String, String, Boolean) -> Unit,
    onCreateOrganization: (String, String) -> Unit,
    onAddTeamMember: (String, String, String, String, String) -> Unit
) {
    val tokens = LocalDlTokens.current
    // These three states are keyed on the profile's userId, so they reload from the profile when a
    // different user's profile, or the first non-null one, arrives. Later updates to the same
    // user's profile leave the user's edits in place.
    var creatorName by remember(profile?.userId) { mutableStateOf(profile?.creatorName ?: "") }
    var niche by remember(profile?.userId) { mutableStateOf(profile?.niche ?: "Technology & Guides") }
    // A missing profile means membership starts unchecked.
    var membershipEnabled by remember(profile?.userId) { mutableStateOf(profile?.membershipEnabled ?: false) }

    var orgName by remember { mutableStateOf("") }
    // Departments are held as one comma-separated string and passed to onCreateOrganization
    // unsplit.
    var deptsInput by remember { mutableStateOf("Support, Sales, Operations") }

    var memberUserId by remember { mutableStateOf("") }
    var memberName by remember { mutableStateOf("") }
    // Role defaults to "AGENT" and must be one of the three chip values; it is kept after a member
    // is added.
    var memberRole by remember { mutableStateOf("AGENT") }

    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        DlFocalCard {
            Text("Creator Studio", color = tokens.textPrimary, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(6.dp))
            DlTextField(value = creatorName, onValueChange = { creatorName = it }, label = "Creator Display Name")
            Spacer(Modifier.height(6.dp))
            DlTextField(value = niche, onValueChange = { niche = it }, label = "Channel Niche")
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = membershipEnabled, onCheckedChange = { membershipEnabled = it })
                Text("Enable Supporter Membership Perks", color = tokens.textPrimary, style = MaterialTheme.typography.bodySmall)
            }
            // Saves the current field values as they are, with no blank check, so an empty creator
            // name can be sent.
            DlPrimaryButton(
                text = "Save Creator Studio",
                onClick = { onUpsertCreatorProfile(creatorName, niche, membershipEnabled) },
                modifier = Modifier.fillMaxWidth()
            )
        }

        DlFocalCard {
            Text("Organization & Team Workspaces (${organizations.size} orgs · ${teamMembers.size} staff)", color = tokens.textPrimary, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(6.dp))
            DlTextField(value = orgName, onValueChange = { orgName = it }, label = "Organization Name")
            Spacer(Modifier.height(6.dp))
            DlTextField(value = deptsInput, onValueChange = { deptsInput = it }, label = "Departments (comma-separated)")
            Spacer(Modifier.height(8.dp))
            // Requires a non-blank organization name; only the name is cleared afterwards, so the
            // department list carries over to the next organization.
            DlSecondaryButton(
                text = "Create Organization",
                onClick = {
                    if (orgName.isNotBlank()) {
                        onCreateOrganization(orgName, deptsInput)
                        orgName = ""
                    }
                },
                modifier = Modifier.fillMaxWidth()
            )

            // The team-member form needs an account because its id is the first argument to
            // onAddTeamMember; inside this branch account is smart-cast to non-null.
            if (account != null) {
                Spacer(Modifier.height(10.dp))
                DlTextField(value = memberUserId, onValueChange = { memberUserId = it }, label = "Team Member User ID")
                Spacer(Modifier.height(6.dp))
                DlTextField(value = memberName, onValueChange = { memberName = it }, label = "Member Display Name")
                Spacer(Modifier.height(6.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    for (roleVal in listOf("OWNER", "MANAGER", "AGENT")) {
                        FilterChip(
                            selected = memberRole == roleVal,
                            onClick = { memberRole = roleVal },
                            label = { Text(roleVal) }
                        )
                    }
                }
                Spacer(Modifier.height(6.dp))
                // Requires only a non-blank user id; the display name may be empty. The department
                // is always "Support". The id and name are cleared afterwards and the role stays
                // selected.
                OutlinedButton(
                    onClick = {
                        if (memberUserId.isNotBlank()) {
                            onAddTeamMember(account.id, memberUserId, memberName, memberRole, "Support")
                            memberUserId = ""
                            memberName = ""
                        }
                    }
                ) { Text("Add Team Member Workspace Seat") }
            }
        }
    }
}

/**
 * Verification and alerts tab: submits a verification request for the current account, lists
 * existing verification records, and shows notifications with a per-item mark-as-read action.
 */
@Composable
fun BusinessVerifyAndAlertsTab(
    account: BusinessAccount?,
    verifications: List<BusinessVerificationRecord>,
    notifications: List<NotificationCenterItem>,
    onSubmitVerification: (BusinessAccount?, String, String, String) -> Unit,
    onMarkNotificationRead: (String) -> Unit
) {
    val tokens = LocalDlTokens.current
    var websiteUrl by remember { mutableStateOf("https://") }
    var contactEmail by remember { mutableStateOf("") }
    var registrationRef by remember { mutableStateOf("") }

    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        DlFocalCard {
            Text("Business Verification Request", color = tokens.textPrimary, style = MaterialTheme.typography.titleMedium)
            if (account == null) {
                Spacer(Modifier.height(4.dp))
                Text("Create a Business Account first to apply for official verification.", color = tokens.textSecondary, style = MaterialTheme.typography.bodySmall)
            } else {
                Spacer(Modifier.height(6.dp))
                DlTextField(value = websiteUrl, onValueChange = { websiteUrl = it }, label = "Official Website URL")
                Spacer(Modifier.height(6.dp))
                DlTextField(value = contactEmail, onValueChange = { contactEmail = it }, label = "Official Contact Email")
                Spacer(Modifier.height(6.dp))
                DlTextField(value = registrationRef, onValueChange = { registrationRef = it }, label = "Registration / Domain Reference")
                Spacer(Modifier.height(8.dp))
                // Sends the fields exactly as typed, with no format or blank checks here; any
                // validation is left to onSubmitVerification.
                DlPrimaryButton(
                    text = "Submit Verification",
                    onClick = {
                        onSubmitVerification(account, websiteUrl, contactEmail, registrationRef)
                    },
                    modifier = Modifier.fillMaxWidth()
                )
            }
            // Records are listed whether or not an account exists, beneath the form or the notice,
            // each with its raw status mapped through BusinessVerificationStatus.fromRaw.
            if (verifications.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                verifications.forEach { record ->
                    Row(verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                        Text(record.businessName, color = tokens.textPrimary, style = MaterialTheme.typography.bodySmall)
                        DlStatusPill(text = BusinessVerificationStatus.fromRaw(record.status).label, color = MaterialTheme.colorScheme.primary)
                    }
                }
            }
        }

        // Counted on every recomposition from the read flags, so the header follows the list as
        // the caller updates it after onMarkNotificationRead.
        val unreadCount = notifications.count { !it.read }
        DlSectionHeader("Notification Center (${unreadCount} unread)")

        notifications.forEach { notification ->
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                color = tokens.surfaceElevated,
                border = BorderStroke(1.dp, tokens.hairline)
            ) {
                Row(
                    modifier = Modifier.padding(DlSpacing.md),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    // weight(1f) lets the text take the width left over by the button, so long
                    // titles wrap instead of pushing the button off the row.
                    Column(modifier = Modifier.weight(1f)) {
                        Text("${notification.category} · ${notification.title}", color = tokens.textPrimary, style = MaterialTheme.typography.titleSmall)
                        Text(notification.body, color = tokens.textSecondary, style = MaterialTheme.typography.bodySmall)
                    }
                    // The Read button only appears for unread items. Marking one read is left to
                    // the caller's list, which must change for the button to disappear.
                    if (!notification.read) {
                        OutlinedButton(onClick = { onMarkNotificationRead(notification.id) }) {
                            Text("Read")
                        }
                    }
                }
            }
        }
    }
}
