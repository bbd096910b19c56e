/*
 * Composes two modal bottom sheets. One compares free and pro limits for each premium catalog
 * feature and shows the user's current tier. The other lists locally stored account slots with
 * switch and remove actions, plus a count of cloud sessions. Neither function keeps state of its
 * own: both read colors from the LocalDlTokens composition local and report every user action
 * through the caller's lambdas. The caller owns visibility. Each sheet calls onDismiss when the
 * user swipes it away or taps outside, and the switcher also calls it after its switch and add
 * actions, so the caller should stop showing the sheet then.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.SwitchAccount
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.core.LocalAccountSlot
import com.example.data.model.AccountSessionRecord
import com.example.data.model.DlPremiumCatalog
import com.example.ui.components.DlHairlineDivider
import com.example.ui.components.DlPrimaryButton
import com.example.ui.theme.DlSpacing
import com.example.ui.theme.LocalDlTokens

/**
 * Shows the premium feature table as read-only. currentTier only picks the label under the title,
 * and nothing here changes it.
 */
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
fun DlPremiumSheet(
    currentTier: String,
    onDismiss: () -> Unit,
) {
    // Tokens are read once here and shared by both surfaces below.
    val tokens = LocalDlTokens.current
    // Localized (title, free limit, pro limit) per catalog feature, by index
    val rows = listOf(
        Triple(
            R.string.pro_feat_folders_title,
            R.string.pro_feat_folders_free,
            R.string.pro_feat_folders_pro,
        ),
        Triple(
            R.string.pro_feat_media_title,
            R.string.pro_feat_media_free,
            R.string.pro_feat_media_pro,
        ),
        Triple(
            R.string.pro_feat_stickers_title,
            R.string.pro_feat_stickers_free,
            R.string.pro_feat_stickers_pro,
        ),
        Triple(
            R.string.pro_feat_pins_title,
            R.string.pro_feat_pins_free,
            R.string.pro_feat_pins_pro,
        ),
        Triple(
            R.string.pro_feat_ai_title,
            R.string.pro_feat_ai_free,
            R.string.pro_feat_ai_pro,
        ),
    )

    // onDismiss is the only way out of this sheet, since none of its content has a button that
    // closes it.
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The header row pairs a decorative icon, hidden from accessibility by its null
            // description, with the title and tier lines.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    imageVector = Icons.Filled.WorkspacePremium,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.primary,
                )
                Spacer(modifier = Modifier.width(8.dp))
                // weight(1f) gives the title block whatever row width is left after the icon and
                // spacer.
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                    Text(
                        text = stringResource(R.string.pro_sheet_title),
                        style = MaterialTheme.typography.titleLarge,
                    )
                    // pro_sheet_tier is formatted with an already localized tier name, never with
                    // the raw currentTier string.
                    Text(
                        text = stringResource(
                            R.string.pro_sheet_tier,
                            if (currentTier.equals("PRO", ignoreCase = true)) {
                                // The match ignores case, so "pro" or "Pro" also shows the pro
                                // label.
                                stringResource(R.string.settings_pro_tier_pro)
                            } else {
                                // Any other value, including an empty string or an unknown tier
                                // name, falls back to the free label.
                                stringResource(R.string.settings_pro_tier_free)
                            },
                        ),
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.primary,
                    )
                }
            }

            Surface(
                shape = RoundedCornerShape(14.dp),
                color = tokens.surfaceSubtle,
                border = androidx.compose.foundation.BorderStroke(1.dp, tokens.hairline),
                modifier = Modifier.fillMaxWidth(),
            ) {
                Column(verticalArrangement = Arrangement.Top) {
                    // Features are paired with rows by position, so the order of rows must follow
                    // DlPremiumCatalog.features. If the catalog has more features than rows,
                    // getOrNull gives null for the extras, and those use their own title and limit
                    // fields. With fewer features, the trailing rows go unused.
                    DlPremiumCatalog.features.forEachIndexed { index, feature ->
                        val row = rows.getOrNull(index)
                        // Each of the three values falls back on its own. For example, a sixth
                        // feature (index 5) shows feature.title, feature.freeLimit and
                        // feature.proLimit as stored.
                        val title = row?.first?.let { stringResource(it) } ?: feature.title
                        val freeLimit = row?.second?.let { stringResource(it) } ?: feature.freeLimit
                        val proLimit = row?.third?.let { stringResource(it) } ?: feature.proLimit
                        Column(
                            modifier = Modifier.padding(14.dp),
                            verticalArrangement = Arrangement.Top,
                        ) {
                            Text(
                                text = title,
                                style = MaterialTheme.typography.titleMedium,
                                color = tokens.textPrimary,
                            )
                            // Both limits go into one formatted line, passed to pro_sheet_free_pro
                            // as its two arguments, free first and then pro.
                            Text(
                                text = stringResource(R.string.pro_sheet_free_pro, freeLimit, proLimit),
                                style = MaterialTheme.typography.bodySmall,
                                color = tokens.textSecondary,
                            )
                        }
                        // Dividers go only between entries. With five features, indices 0 to 3
                        // each get one, giving four, and none follows the last. An empty catalog
                        // has lastIndex -1, so neither entries nor dividers are drawn.
                        if (index < DlPremiumCatalog.features.lastIndex) {
                            DlHairlineDivider()
                        }
                    }
                }
            }

            // The bottom padding sits on the Surface modifier, so it spaces the card from the
            // sheet's edge rather than padding the text inside.
            Surface(
                shape = RoundedCornerShape(12.dp),
                color = tokens.surfaceElevated,
                border = androidx.compose.foundation.BorderStroke(1.dp, tokens.hairline),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 20.dp),
            ) {
                // The disclosure is static text with no action attached.
                Text(
                    text = stringResource(R.string.pro_sheet_disclosure),
                    style = MaterialTheme.typography.bodySmall,
                    color = tokens.textSecondary,
                    modifier = Modifier.padding(12.dp),
                )
            }
        }
    }
}

/**
 * Lists local account slots for switching or removal. It never changes its input lists, so a
 * removal only shows once the caller passes in a new localAccounts.
 */
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
fun MultiAccountSwitcherSheet(
    currentUid: String,
    localAccounts: List<LocalAccountSlot>,
    remoteSessions: List<AccountSessionRecord>,
    onAddOrSwitchAccount: () -> Unit,
    onRemoveLocalSlot: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    val tokens = LocalDlTokens.current
    // As in the premium sheet, dismissal is only reported to the caller, which must hide the
    // sheet.
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    imageVector = Icons.Filled.SwitchAccount,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.primary,
                )
                Spacer(modifier = Modifier.width(8.dp))
                Text(
                    text = stringResource(R.string.multi_account_title),
                    style = MaterialTheme.typography.titleLarge,
                )
            }
            Text(
                text = stringResource(R.string.multi_account_desc),
                style = MaterialTheme.typography.bodySmall,
                color = tokens.textSecondary,
            )

            Surface(
                shape = RoundedCornerShape(14.dp),
                color = tokens.surfaceSubtle,
                border = androidx.compose.foundation.BorderStroke(1.dp, tokens.hairline),
                modifier = Modifier.fillMaxWidth(),
            ) {
                // The fixed 220dp height keeps the card the same size whatever the number of
                // slots. Extra slots scroll inside it, and an empty list leaves an empty card of
                // that height.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(220.dp),
                ) {
                    // Keys are uids, so each slot must have a distinct uid, because Compose's lazy
                    // lists reject duplicate keys. Keying by uid also lets each row's state follow
                    // its slot when others are removed.
                    items(items = localAccounts, key = { it.uid }) { account ->
                        val isCurrent = account.uid == currentUid
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 14.dp, vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                                // A blank display name, whether empty or whitespace only, falls
                                // back to the email, so the email then appears on both lines.
                                Text(
                                    text = account.displayName.ifBlank { account.email },
                                    style = MaterialTheme.typography.titleMedium,
                                    color = tokens.textPrimary,
                                )
                                Text(
                                    text = account.email,
                                    style = MaterialTheme.typography.bodySmall,
                                    color = tokens.textSecondary,
                                )
                            }
                            // A slot counts as current when its uid equals currentUid.
                            if (isCurrent) {
                                Text(
                                    text = stringResource(R.string.common_active),
                                    style = MaterialTheme.typography.labelSmall,
                                    color = MaterialTheme.colorScheme.primary,
                                )
                            } else {
                                // Switching calls the same onAddOrSwitchAccount as the add button,
                                // with no uid, and then calls onDismiss, so the sheet closes right
                                // after.
                                TextButton(
                                    onClick = {
                                        onAddOrSwitchAccount()
                                        onDismiss()
                                    },
                                ) { Text(stringResource(R.string.settings_switch_account)) }
                            }
                            // Removal is offered on every row, the current one included. It only
                            // passes the slot's uid up, and the sheet stays open.
                            TextButton(
                                onClick = { onRemoveLocalSlot(account.uid) },
                            ) {
                                Text(
                                    text = stringResource(R.string.multi_account_remove_cd),
                                    color = MaterialTheme.colorScheme.error,
                                )
                            }
                        }
                        // Unlike the premium table, a divider follows every row, including the
                        // last.
                        DlHairlineDivider()
                    }
                }
            }

            // Cloud sessions are only counted here, not listed, and the line is hidden when there
            // are none.
            if (remoteSessions.isNotEmpty()) {
                Text(
                    text = stringResource(R.string.multi_account_cloud_sessions, remoteSessions.size),
                    style = MaterialTheme.typography.labelSmall,
                    color = tokens.textSecondary,
                )
            }

            // Runs the callback before onDismiss, the same order as the per-row switch button. The
            // test tag lets UI tests find this button.
            DlPrimaryButton(
                text = stringResource(R.string.multi_account_add_cta),
                onClick = {
                    onAddOrSwitchAccount()
                    onDismiss()
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = DlSpacing.lg)
                    .testTag("switch_or_add_account_button"),
                leadingIcon = Icons.Filled.Add,
            )
        }
    }
}
