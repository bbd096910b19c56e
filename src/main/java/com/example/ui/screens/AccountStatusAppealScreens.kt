/*
 * Renders the account standing screen and a reusable restriction banner with Jetpack Compose.
 * AccountStatusScreen takes the enforcement record and the warning, restriction and appeal lists
 * as plain inputs and draws them as sections of one lazy list. It reports user actions only
 * through its callbacks and never edits those inputs, so an acknowledged warning or a new appeal
 * shows up only once the caller passes updated data. Two local dialog states, one for a new appeal
 * and one for adding information to an existing appeal, are opened by list buttons and closed on
 * submit or dismiss. formatExpiryCountdown turns an expiry timestamp into the countdown text used
 * by the standing card and the restriction rows.
 */
package com.example.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Gavel
import androidx.compose.material.icons.filled.ReportProblem
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.data.model.AppealRecord
import com.example.data.model.DlAccountStatus
import com.example.data.model.DlFeatureRestriction
import com.example.data.model.UserEnforcement
import com.example.data.model.UserRestrictionRecord
import com.example.data.model.UserWarning
import com.example.ui.components.DlCard
import com.example.ui.components.DlFocalCard
import com.example.ui.components.DlPrimaryButton
import com.example.ui.components.DlSectionHeader
import com.example.ui.components.DlStatusPill
import com.example.ui.components.DlTextField
import com.example.ui.components.DlTopBar
import com.example.ui.theme.DlCrimson
import com.example.ui.theme.DlSpacing
import com.example.ui.theme.LocalDlTokens

// ============================================================================
// AccountStatusScreen — standing, warnings, restrictions and appeals.
// ============================================================================

@Composable
fun AccountStatusScreen(
    enforcement: UserEnforcement?,
    warnings: List<UserWarning>,
    restrictions: List<UserRestrictionRecord>,
    appeals: List<AppealRecord>,
    onBack: () -> Unit,
    onAcknowledgeWarning: (String) -> Unit,
    onSubmitAppeal: (restrictionId: String, restrictionType: String, message: String) -> Unit,
    /** Sends extra information for an existing appeal, identified by the appeal's id. */
    onProvideAppealInfo: (appealId: String, message: String) -> Unit,
    onReviewGuidelines: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    val tokens = LocalDlTokens.current
    // The system back gesture is routed to the same onBack callback as the top bar's back arrow,
    // so both exits behave the same.
    BackHandler(onBack = onBack)

    // A non-null pair opens the appeal dialog below and holds the id and the type string that are
    // passed to onSubmitAppeal. Restriction rows fill it with the restriction id and type name.
    // The current-enforcement button puts lastEnforcedBy in the second slot instead.
    var appealTarget by remember { mutableStateOf<Pair<String, String>?>(null) }
    // Cleared each time a button opens the appeal dialog, so text from an earlier dialog never
    // carries into a new one.
    var appealText by remember { mutableStateOf("") }

    // Appeal that the user is adding information to; null means closed.
    var infoRequestTarget by remember { mutableStateOf<AppealRecord?>(null) }
    // Holds the draft for the info dialog and is reset to empty by the appeal-history button that
    // opens that dialog.
    var infoRequestText by remember { mutableStateOf("") }

    // The clock is read once per composition and shared by every countdown on the screen. The
    // countdowns therefore change only when the screen recomposes, not on a timer.
    val now = System.currentTimeMillis()
    val status = DlAccountStatus.fromRaw(enforcement?.accountStatus)
    // Lists the features still blocked at that same instant. A null enforcement gives an empty
    // list, which the standing logic below treats as having no restrictions.
    val blocked = remember(enforcement, now) {
        enforcement?.activeBlockedFeatures(now).orEmpty()
    }

    // The order of checks matters. A severe suspension is crimson even if nothing is blocked. Only
    // an ACTIVE status with no blocked features is shown in the online colour. Every other mix,
    // such as ACTIVE with one blocked feature, falls through to the away colour.
    val standingColor = when {
        status.isSevereSuspension -> DlCrimson
        blocked.isEmpty() && status == DlAccountStatus.ACTIVE -> tokens.statusOnline
        else -> tokens.statusAway
    }

    // The test tag on the outer column lets UI tests find the screen. The top bar stays fixed
    // while everything below it scrolls.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .testTag("account_status_screen"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        DlTopBar(
            title = stringResource(R.string.account_status_title),
            subtitle = stringResource(R.string.account_status_subtitle),
            onBack = onBack,
        )

        // Sections appear in this fixed order: standing card, active restrictions (only when
        // something is blocked), warnings, restriction history, and appeal history. Each history
        // section always has a header with its count, followed by either an empty-state text or
        // one card per entry.
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .testTag("account_status_list"),
            contentPadding = PaddingValues(DlSpacing.base),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Standing card
            item {
                // The card's accent, the icon tint and the status pill all use standingColor, so
                // they always agree with one another.
                DlFocalCard(containerColor = standingColor) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Start,
                        ) {
                            // The check icon uses the same condition as the online colour above.
                            // Any other standing shows the gavel icon.
                            Icon(
                                imageVector = if (status == DlAccountStatus.ACTIVE && blocked.isEmpty()) Icons.Filled.CheckCircle else Icons.Filled.Gavel,
                                contentDescription = null,
                                tint = standingColor,
                                modifier = Modifier.size(22.dp),
                            )
                            Spacer(Modifier.width(8.dp))
                            Text(
                                text = stringResource(R.string.account_status_standing_label),
                                style = MaterialTheme.typography.titleMedium,
                                color = tokens.textPrimary,
                            )
                        }
                        // Shows the status label text even when the enforcement is null, using
                        // whatever DlAccountStatus.fromRaw returned for a null input.
                        DlStatusPill(text = status.label, color = standingColor)
                    }
                    Spacer(Modifier.height(8.dp))
                    // Good-standing text is used when there is no enforcement record at all or
                    // when the status is clean. In the else branch the enforcement is therefore
                    // known to be non-null, which is why its fields can be read directly.
                    if (enforcement == null || (status == DlAccountStatus.ACTIVE && blocked.isEmpty())) {
                        Text(
                            text = stringResource(R.string.account_status_good_standing),
                            style = MaterialTheme.typography.bodyMedium,
                            color = tokens.textSecondary,
                        )
                    } else {
                        // Blank reason summaries are skipped, so there is no empty line and no
                        // extra spacer.
                        if (enforcement.reasonSummary.isNotBlank()) {
                            Text(
                                text = enforcement.reasonSummary,
                                style = MaterialTheme.typography.bodyMedium,
                                color = tokens.textPrimary,
                            )
                            Spacer(Modifier.height(4.dp))
                        }
                        // Uses the account-wide expiry. When the countdown formatter returns null
                        // (an expiry of 0), the expiry line is omitted entirely.
                        formatExpiryCountdown(enforcement.globalExpiryEpochMs, now)?.let { countdown ->
                            Text(
                                text = stringResource(R.string.account_status_expires_in, countdown),
                                style = MaterialTheme.typography.labelMedium,
                                color = standingColor,
                            )
                        }
                    }
                    Spacer(Modifier.height(8.dp))
                    // onReviewGuidelines defaults to an empty lambda, so the button is always
                    // visible even when a caller does not handle it.
                    OutlinedButton(onClick = onReviewGuidelines) {
                        Icon(Icons.Filled.Gavel, contentDescription = null)
                        Spacer(Modifier.width(6.dp))
                        Text(stringResource(R.string.account_status_view_policies))
                    }
                }
            }

            // Active restriction rows
            if (blocked.isNotEmpty()) {
                item {
                    // Unlike the other section headers, this title is a literal string rather than
                    // a string resource.
                    DlSectionHeader(title = "Active restrictions")
                }
                // Each blocked feature is keyed by its key, and Compose requires these keys to be
                // unique within the list. The raw remaining time decides the pill. A negative
                // value or null shows no pill. A value of 0 is turned into an expiry of 0, for
                // which the formatter returns null, so again no pill appears. A positive value is
                // added to now, so 90,000 ms gives 90,000 / 60,000 = 1 minute, which reads "1m
                // remaining".
                items(blocked, key = { it.key }) { restriction ->
                    val expiry = enforcement?.remainingMsRaw(restriction, now)
                        ?.takeIf { it >= 0L }
                        ?.let { formatExpiryCountdown(if (it == 0L) 0L else now + it, now) }
                    // The row has the restriction label on the left and, only when a countdown
                    // exists, a rounded crimson pill on the right.
                    DlCard(modifier = Modifier.fillMaxWidth()) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Icon(
                                    imageVector = Icons.Filled.ReportProblem,
                                    contentDescription = null,
                                    tint = DlCrimson,
                                    modifier = Modifier.size(18.dp),
                                )
                                Spacer(Modifier.width(6.dp))
                                Text(
                                    text = restriction.label,
                                    style = MaterialTheme.typography.titleSmall,
                                    color = tokens.textPrimary,
                                )
                            }
                            expiry?.let {
                                Surface(
                                    shape = RoundedCornerShape(50.dp),
                                    color = DlCrimson.copy(alpha = 0.15f),
                                    border = BorderStroke(1.dp, DlCrimson.copy(alpha = 0.5f)),
                                ) {
                                    Text(
                                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                                        text = stringResource(R.string.account_status_expires_in, it),
                                        style = MaterialTheme.typography.labelSmall,
                                        color = tokens.textPrimary,
                                    )
                                }
                            }
                        }
                    }
                }

                // Appeal against the current enforcement, capped at 3 appeals per enforcement id.
                if (restrictions.isEmpty() && enforcement != null && enforcement.appealEligible) {
                    // This item is built only when features are blocked, the restriction history
                    // is empty, and the enforcement is eligible for appeal. A null or blank
                    // lastEnforcementId falls back to the fixed id "current_enforcement", and that
                    // same id is used both to count earlier appeals and in onSubmitAppeal.
                    item {
                        val currentRestrictionId = enforcement.lastEnforcementId?.takeIf { it.isNotBlank() }
                            ?: "current_enforcement"
                        // Every appeal with a matching restrictionId counts toward the cap,
                        // whatever its status. So a rejected or resolved appeal still uses up one
                        // of the three.
                        val existingAppealsForCurrent = appeals.count { it.restrictionId == currentRestrictionId }
                        val atCap = existingAppealsForCurrent >= 3
                        // The button label shows how many appeals are left. With 2 existing
                        // appeals it shows 1. With 3 or more, the item renders nothing, and there
                        // is no message explaining that the limit was reached.
                        if (!atCap) {
                            DlPrimaryButton(
                                text = stringResource(
                                    R.string.account_status_submit_appeal_left,
                                    3 - existingAppealsForCurrent,
                                ),
                                onClick = {
                                    appealTarget = currentRestrictionId to enforcement.lastEnforcedBy
                                    appealText = ""
                                },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .testTag("appeal_current_enforcement_button"),
                            )
                        }
                    }
                }
            }

            // Warning history
            item {
                // The header count is the size of the whole list, whether or not each warning has
                // been acknowledged.
                DlSectionHeader(title = stringResource(R.string.account_status_warnings_header, warnings.size))
            }
            if (warnings.isEmpty()) {
                item {
                    Text(
                        text = stringResource(R.string.account_status_no_warnings),
                        style = MaterialTheme.typography.bodySmall,
                        color = tokens.textSecondary,
                    )
                }
            } else {
                // Warning ids are used as lazy-list keys and must be unique within the list.
                items(warnings, key = { it.id }) { warning ->
                    DlCard(modifier = Modifier.fillMaxWidth()) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.Top,
                        ) {
                            // The weight keeps the text column from pushing the acknowledge button
                            // or pill off the edge of the row.
                            Column(modifier = Modifier.weight(1f)) {
                                Text(
                                    text = warning.title,
                                    style = MaterialTheme.typography.titleSmall,
                                    color = tokens.textPrimary,
                                )
                                // Blank policy summaries are left out rather than shown as an
                                // empty line.
                                if (warning.description.isNotBlank()) {
                                    Text(
                                        text = warning.description,
                                        style = MaterialTheme.typography.bodySmall,
                                        color = tokens.textSecondary,
                                    )
                                }
                            }
                            // The button only calls onAcknowledgeWarning with the warning id. The
                            // row switches to the acknowledged pill only after the caller supplies
                            // the warning again with acknowledged set to true.
                            if (!warning.acknowledged) {
                                TextButton(
                                    onClick = { onAcknowledgeWarning(warning.id) },
                                    modifier = Modifier.testTag("acknowledge_${warning.id}"),
                                ) {
                                    Text(stringResource(R.string.account_status_acknowledge_cta))
                                }
                            } else {
                                DlStatusPill(
                                    text = stringResource(R.string.account_status_acknowledged),
                                    color = tokens.statusOnline,
                                )
                            }
                        }
                    }
                }
            }

            // Restriction history with appeals inline
            item {
                // The header count covers every restriction record, active or not. It is separate
                // from the blocked-feature rows above, which come from the enforcement record.
                DlSectionHeader(title = stringResource(R.string.account_status_restrictions_history, restrictions.size))
            }
            if (restrictions.isEmpty()) {
                item {
                    Text(
                        text = stringResource(R.string.account_status_clean_title),
                        style = MaterialTheme.typography.bodyMedium,
                        color = LocalDlTokens.current.textSecondary,
                    )
                }
            } else {
                // Restriction ids serve as keys and as the link to appeals: rowAppeals gathers
                // every appeal whose restrictionId equals this row's id.
                items(restrictions, key = { it.id }) { rr ->
                    val rowAppeals = appeals.filter { it.restrictionId == rr.id }
                    DlCard(modifier = Modifier.fillMaxWidth()) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text(
                                    text = DlAccountStatus.fromRaw(rr.status).label,
                                    style = MaterialTheme.typography.titleSmall,
                                    color = tokens.textPrimary,
                                )
                                if (rr.reason.isNotBlank()) {
                                    Text(
                                        text = rr.reason,
                                        style = MaterialTheme.typography.bodySmall,
                                        color = tokens.textSecondary,
                                    )
                                }
                                // The expiry is shown as a countdown; no expiry (0) hides the line.
                                formatExpiryCountdown(rr.expiresAtEpochMs, now)?.let { countdown ->
                                    Text(
                                        text = stringResource(R.string.account_status_expires_in, countdown),
                                        style = MaterialTheme.typography.labelSmall,
                                        color = tokens.textSecondary,
                                    )
                                }
                            }
                            Column(horizontalAlignment = Alignment.End) {
                                // A "pending" status, compared without regard to case, blocks a
                                // new appeal for this row and shows a pill instead. Once no appeal
                                // is pending the appeal button returns, and this path has no
                                // three-appeal limit.
                                val openAppeal = rowAppeals.firstOrNull { it.status.equals("pending", true) }
                                if (openAppeal != null) {
                                    DlStatusPill(
                                        text = stringResource(R.string.common_pending),
                                        color = tokens.statusAway,
                                    )
                                } else {
                                    // Opens the shared appeal dialog for this restriction and
                                    // passes the type's enum name as the type string.
                                    OutlinedButton(
                                        onClick = {
                                            appealTarget = rr.id to rr.status
                                            appealText = ""
                                        },
                                        modifier = Modifier.testTag("appeal_${rr.id}"),
                                    ) {
                                        Icon(Icons.Filled.Gavel, contentDescription = null)
                                        Spacer(Modifier.width(6.dp))
                                        Text(stringResource(R.string.account_status_appeal_dialog_title))
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Appeal history
            item {
                // The count covers appeals for every restriction, including ones filed against
                // "current_enforcement".
                DlSectionHeader(title = stringResource(R.string.account_status_appeals_header, appeals.size))
            }
            if (appeals.isEmpty()) {
                item {
                    Text(
                        text = stringResource(R.string.account_status_no_appeals),
                        style = MaterialTheme.typography.bodySmall,
                        color = tokens.textSecondary,
                    )
                }
            } else {
                // The status string is shown exactly as stored. Every appeal row offers the
                // provide-information action, whatever its status.
                items(appeals, key = { it.id }) { appeal ->
                    DlCard(modifier = Modifier.fillMaxWidth()) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                text = appeal.status,
                                style = MaterialTheme.typography.titleSmall,
                                color = tokens.textPrimary,
                                modifier = Modifier.weight(1f),
                            )
                            // Selecting an appeal opens the info dialog below with an empty draft
                            // for that appeal.
                            TextButton(
                                onClick = {
                                    infoRequestTarget = appeal
                                    infoRequestText = ""
                                },
                            ) {
                                Text(stringResource(R.string.account_status_provide_info_cta))
                            }
                        }
                    }
                }
            }
        }
    }

    // The dialog is shown while appealTarget is non-null, and the pair is split into the values
    // passed on submit.
    appealTarget?.let { (restrictionId, type) ->
        AlertDialog(
            onDismissRequest = { appealTarget = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (appealText.trim().length >= 5) {
                            // Submission requires at least 5 characters after trimming. For
                            // example, "  no  " trims to "no", which is 2 characters, so the tap
                            // does nothing and the dialog stays open. The trimmed text is what
                            // gets sent, and clearing the target afterwards closes the dialog.
                            onSubmitAppeal(restrictionId, type, appealText.trim())
                            appealTarget = null
                        }
                    },
                    modifier = Modifier.testTag("submit_appeal_confirm_button"),
                ) {
                    // The confirm button is never disabled, so a tap with text that is too short
                    // gives no feedback.
                    Text(stringResource(R.string.common_submit))
                }
            },
            dismissButton = {
                TextButton(onClick = { appealTarget = null }) {
                    // Cancelling only clears the target. The draft stays in appealText until the
                    // next appeal button resets it.
                    Text(stringResource(R.string.common_cancel))
                }
            },
            title = {
                Text(
                    text = stringResource(R.string.account_status_appeal_dialog_title),
                    color = tokens.textPrimary,
                )
            },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // A hint above the reason field explains what to write. The field allows 3 to
                    // 5 visible lines for longer explanations.
                    Text(
                        text = stringResource(R.string.account_status_appeal_dialog_hint),
                        style = MaterialTheme.typography.bodySmall,
                        color = tokens.textSecondary,
                    )
                    // Every keystroke is written straight into appealText, which the confirm
                    // handler above reads when it checks the length.
                    DlTextField(
                        value = appealText,
                        onValueChange = { appealText = it },
                        label = stringResource(R.string.account_status_appeal_reason_label),
                        modifier = Modifier.testTag("appeal_reason_input"),
                        singleLine = false,
                        minLines = 3,
                        maxLines = 5,
                    )
                }
            },
            containerColor = tokens.surfaceElevated,
        )
    }

    // Dialog for adding information to an existing appeal.
    infoRequestTarget?.let { record ->
        AlertDialog(
            onDismissRequest = { infoRequestTarget = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (infoRequestText.trim().length >= 3) {
                            // This dialog accepts trimmed text of 3 or more characters, a lower
                            // minimum than the 5 required for an appeal. The record's id
                            // identifies which appeal the information belongs to.
                            onProvideAppealInfo(record.id, infoRequestText.trim())
                            infoRequestTarget = null
                        }
                    },
                ) {
                    // Confirming with shorter text leaves the dialog open and sends nothing.
                    Text(stringResource(R.string.common_submit))
                }
            },
            dismissButton = {
                TextButton(onClick = { infoRequestTarget = null }) {
                    // Dismissing keeps infoRequestText until another appeal row reopens the dialog
                    // and clears it.
                    Text(stringResource(R.string.common_cancel))
                }
            },
            title = {
                Text(
                    text = stringResource(R.string.account_status_provide_info_cta),
                    color = tokens.textPrimary,
                )
            },
            text = {
                DlTextField(
                    value = infoRequestText,
                    onValueChange = { infoRequestText = it },
                    label = stringResource(R.string.account_status_extra_info_input_label),
                    singleLine = false,
                    minLines = 3,
                    maxLines = 5,
                )
            },
            containerColor = tokens.surfaceElevated,
        )
    }
}

/**
 * Time left on a blocked feature in milliseconds: -1 for a permanent block, null when the feature
 * is not blocked.
 */
private fun UserEnforcement.remainingMsRaw(feature: DlFeatureRestriction, nowMs: Long): Long? =
    featureExpiry(feature, nowMs)?.let { if (it == -1L) -1L else (it - nowMs).coerceAtLeast(0L) }

/**
 * Format an enforcement's expiry as a short countdown string like
 * `"2d 4h remaining"`, `"47m remaining"`, `"Permanent"`, or `"Expired"`.
 * Returns `null` when the enforcement has no expiry.
 */
fun formatExpiryCountdown(
    expiresAtEpochMs: Long,
    nowMs: Long = System.currentTimeMillis(),
): String? {
    // Order matters: 0 (no expiry) returns null and -1 returns "Permanent" before any subtraction
    // is done. Any other negative timestamp is treated as a past time and yields "Expired".
    if (expiresAtEpochMs == 0L) return null
    if (expiresAtEpochMs == -1L) return "Permanent"
    val remainingMs = expiresAtEpochMs - nowMs
    // An expiry equal to now already counts as expired.
    if (remainingMs <= 0L) return "Expired"
    // Whole minutes are rounded down but never below 1, so 30 seconds remaining shows as "1m
    // remaining" rather than "0m remaining".
    val totalMinutes = (remainingMs / 60_000L).coerceAtLeast(1L)
    // Days are derived from hours and hours from minutes, so each unit is a floor of the one below
    // it.
    val totalHours = totalMinutes / 60
    val totalDays = totalHours / 24
    // Only the two largest units are shown. For example, 189,000,000 ms is 3,150 minutes, which is
    // 52 hours or 2 days, so the result is "2d 4h remaining" and the leftover 30 minutes are
    // dropped. A remaining time of 125 minutes gives "2h 5m remaining".
    return when {
        totalDays >= 1L -> "${totalDays}d ${totalHours % 24}h remaining"
        totalHours >= 1L -> "${totalHours}h ${totalMinutes % 60}m remaining"
        else -> "${totalMinutes}m remaining"
    }
}

/* ────────────────────────────────────────────────────────────── */
/* CONTEXTUAL RESTRICTION BANNER                                  */
/* ────────────────────────────────────────────────────────────── */

@Composable
fun ContextualRestrictionBanner(
    message: String,
    onAction: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // Draws a full-width crimson-tinted strip with a warning icon, the caller's message and,
    // optionally, a details action. It keeps no state and never decides on its own when a
    // restriction applies, so the caller chooses when to show it and what it says.
    val tokens = LocalDlTokens.current
    // The outer padding is applied after fillMaxWidth, so the banner keeps a horizontal inset from
    // the screen edges.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = DlSpacing.base, vertical = 6.dp)
            .testTag("contextual_restriction_banner"),
        shape = RoundedCornerShape(14.dp),
        color = DlCrimson.copy(alpha = 0.14f),
        border = BorderStroke(1.dp, DlCrimson.copy(alpha = 0.45f)),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Icon(
                imageVector = Icons.Filled.ReportProblem,
                contentDescription = null,
                tint = DlCrimson,
                modifier = Modifier.size(20.dp),
            )
            // The weight lets long messages wrap within the space left after the icon and the
            // optional button.
            Text(
                text = message,
                style = MaterialTheme.typography.bodySmall,
                color = tokens.textPrimary,
                modifier = Modifier.weight(1f),
            )
            // With no onAction the banner is for information only and has no button. The "Details"
            // label is a literal string rather than a resource.
            if (onAction != null) {
                TextButton(onClick = onAction, modifier = Modifier.testTag("restriction_banner_action")) {
                    Text("Details")
                }
            }
        }
    }
}
