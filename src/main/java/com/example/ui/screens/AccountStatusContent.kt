/*
 * Renders one restriction record as a padded column: a header row with the status label and an
 * active or resolved pill, then optional reason, feature, expiry and appeal lines. The caller
 * supplies the current time and the remaining appeal count. It also owns the two mutable states
 * that the appeal button writes; this code never reads them back.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.R
import com.example.data.model.DlAccountStatus
import com.example.data.model.DlFeatureRestriction
import com.example.data.model.UserRestrictionRecord
import com.example.ui.components.DlStatusPill
import com.example.ui.theme.DlTokens
import com.example.ui.theme.DlCrimson

/**
 * Body of a single restriction record: status, reason, affected features,
 * expiry countdown and an appeal button while attempts remain.
 */
@Composable
internal fun AccountStatusContent(
    record: UserRestrictionRecord,
    tokens: DlTokens,
    nowMs: Long,
    remainingAttempts: Int,
    appealTarget: MutableState<Pair<String, String>?>,
    appealReason: MutableState<String>,
) {
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = DlAccountStatus.fromRaw(record.status).label,
                style = MaterialTheme.typography.titleSmall,
                color = tokens.textPrimary,
                fontWeight = FontWeight.SemiBold,
            )
            // Active records get a crimson pill with the active text, and any inactive record
            // reads as resolved in the online status color.
            DlStatusPill(
                text = stringResource(if (record.active) R.string.common_active else R.string.common_resolved),
                color = if (record.active) DlCrimson else tokens.statusOnline,
            )
        }
        // Reasons that are empty or only whitespace are skipped, not drawn as an empty line.
        if (record.reason.isNotBlank()) {
            Text(record.reason, style = MaterialTheme.typography.bodySmall, color = tokens.textSecondary)
        }
        if (record.features.isNotEmpty()) {
            // Keys that fromKey cannot resolve are dropped, so features ["a", "x"] with only "a"
            // known show one label; if none resolve, an empty text is still drawn.
            val labels = record.features.mapNotNull { DlFeatureRestriction.fromKey(it)?.label }
            Text(
                labels.joinToString(" · "),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.primary,
            )
        }
        // The countdown is measured against the caller's nowMs, so it changes only when the caller
        // recomposes with a newer time; it shows only for active records where a value comes back.
        val remaining = formatExpiryCountdown(record.expiresAtEpochMs, nowMs)
        if (remaining != null && record.active) {
            Text(
                stringResource(R.string.account_status_expires_in, remaining),
                style = MaterialTheme.typography.labelSmall,
                color = DlCrimson,
            )
        }
        // Both eligibility and at least one attempt are required; at zero attempts the button is
        // removed rather than disabled.
        if (record.appealEligible && remainingAttempts > 0) {
            // A click sets the record id and enforcer uid as the appeal target and clears any
            // earlier reason, so each appeal starts empty.
            OutlinedButton(
                modifier = Modifier.testTag("appeal_restriction_${record.id}"),
                onClick = {
                    appealTarget.value = record.id to record.enforcedByUid
                    appealReason.value = ""
                },
            ) {
                Text(stringResource(R.string.account_status_submit_appeal_left, remainingAttempts))
            }
        }
    }
}
