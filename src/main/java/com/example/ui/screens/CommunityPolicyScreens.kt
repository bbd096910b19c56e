/*
 * Shows the policy documents from SupportRepository.draftPolicyDocuments in two forms: a full
 * screen and a compact AlertDialog. Both read the list once through remember and keep the current
 * choice in local state keyed to the caller's initial id. A horizontally scrolling row of
 * FilterChips, one per document, changes that choice, and the chosen document's sections are
 * listed below it. The screen stores a selected id and resolves it to a document on every
 * recomposition, while the dialog stores the document object itself. Both fall back to
 * documents.first(), so an empty list throws NoSuchElementException.
 */
package com.example.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Gavel
import androidx.compose.material.icons.filled.Policy
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.data.repository.SupportRepository
import com.example.ui.components.DlFocalCard
import com.example.ui.components.DlHairlineDivider
import com.example.ui.components.DlStatusPill
import com.example.ui.components.DlTopBar
import com.example.ui.theme.DlSpacing
import com.example.ui.theme.LocalDlTokens

/**
 * Full-screen reader that opens on initialPolicyId when it matches a document and on the first
 * document otherwise. The system back gesture and the top bar's arrow both call the same onBack.
 */
@Composable
fun CommunityPoliciesScreen(
    onBack: () -> Unit,
    initialPolicyId: String? = null,
    modifier: Modifier = Modifier
) {
    val tokens = LocalDlTokens.current
    // A remember with no key reads the repository list only once for as long as this screen stays
    // composed, so a later change to the property is not picked up until the screen re-enters
    // composition.
    val documents = remember { SupportRepository.draftPolicyDocuments }
    // Keyed on initialPolicyId, so a new initial id from the caller resets the selection, while
    // chip taps survive recompositions that keep the same id. The fallback chain runs from the
    // given id, to the first document's id, to the literal "community_guidelines" when there is no
    // first document.
    var selectedId by remember(initialPolicyId) {
        mutableStateOf(initialPolicyId ?: documents.firstOrNull()?.id ?: "community_guidelines")
    }
    // Unknown ids fall back to the first document.
    val document = documents.firstOrNull { it.id == selectedId } ?: documents.first()
    // While this screen is composed, the system back press goes to onBack instead of the default
    // activity handling.
    BackHandler(onBack = onBack)

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .testTag("community_policies_screen")
    ) {
        DlTopBar(
            title = androidx.compose.ui.res.stringResource(R.string.policy_screen_title),
            subtitle = androidx.compose.ui.res.stringResource(R.string.policy_screen_subtitle),
            onBack = onBack
        )

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.surface)
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = DlSpacing.base, vertical = DlSpacing.sm),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The selected flag compares against the resolved document.id, not selectedId. If
            // selectedId is "unknown", the first document is shown and its chip is the one marked
            // selected.
            documents.forEach { item ->
                FilterChip(
                    selected = item.id == document.id,
                    onClick = { selectedId = item.id },
                    label = { Text(item.title) },
                    modifier = Modifier.testTag("policy_tab_${item.id}")
                )
            }
        }

        DlHairlineDivider()

        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .testTag("community_policies_list"),
            contentPadding = PaddingValues(DlSpacing.base),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // This banner is shown for every document, whatever its isDraft value. It uses the
            // statusAway colour at 14% alpha for the fill and 45% for the border.
            item {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                    color = tokens.statusAway.copy(alpha = 0.14f),
                    border = BorderStroke(1.dp, tokens.statusAway.copy(alpha = 0.45f))
                ) {
                    Row(
                        modifier = Modifier.padding(14.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        Icon(Icons.Filled.Policy, null, Modifier.size(20.dp), tint = tokens.statusAway)
                        Spacer(Modifier.width(10.dp))
                        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                DlStatusPill(androidx.compose.ui.res.stringResource(R.string.policy_draft_badge), tokens.statusAway)
                                // The version tag sits beside the badge on one line, so a long tag
                                // shares the width with the pill.
                                Text(document.versionTag, color = tokens.textPrimary, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelMedium)
                            }
                            Text(
                                androidx.compose.ui.res.stringResource(R.string.policy_draft_notice),
                                color = tokens.textSecondary,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                }
            }

            item {
                DlFocalCard(containerColor = MaterialTheme.colorScheme.primary) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // weight(1f) gives the icon and title all the width the pill does not
                        // need, so the pill stays at the right edge and a long title wraps instead
                        // of pushing the pill out.
                        Row(
                            modifier = Modifier.weight(1f),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Only the document whose id is exactly "enforcement_policy" gets the
                            // gavel icon. Every other id, including unknown ones, gets the
                            // verified-user icon.
                            Icon(
                                if (document.id == "enforcement_policy") Icons.Filled.Gavel else Icons.Filled.VerifiedUser,
                                null,
                                Modifier.size(20.dp),
                                tint = MaterialTheme.colorScheme.primary
                            )
                            Spacer(Modifier.width(8.dp))
                            Text(document.title, color = tokens.textPrimary, style = MaterialTheme.typography.titleLarge)
                        }
                        // Unlike the banner above, this pill depends on the document's isDraft
                        // flag, so a non-draft document shows the banner but no pill here.
                        if (document.isDraft) DlStatusPill("DRAFT", tokens.statusAway)
                    }
                    Spacer(Modifier.height(6.dp))
                    Text(
                        document.lastUpdatedLabel,
                        color = tokens.textSecondary,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }

            // Items have no key, so they are identified by position. Switching documents reuses
            // the section slots by index and changes only the title and body text.
            items(document.sections) { section ->
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                    color = tokens.surfaceElevated,
                    border = BorderStroke(1.dp, tokens.hairline)
                ) {
                    Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(section.first, color = tokens.textPrimary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
                        Text(section.second, color = tokens.textSecondary, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
    }
}

/**
 * Dialog version of the reader. Tapping outside, pressing back or tapping Close all call
 * onDismiss. An initialPolicyId that matches no document opens the first document.
 */
@Composable
fun DraftPoliciesDialog(
    onDismiss: () -> Unit,
    initialPolicyId: String = "community_guidelines"
) {
    val tokens = LocalDlTokens.current
    val documents = remember { SupportRepository.draftPolicyDocuments }
    // This holds the document itself rather than its id, so chip taps assign the list element
    // directly and need no lookup. Keying on initialPolicyId resets the choice when the caller
    // passes a different id.
    var selected by remember(initialPolicyId) {
        mutableStateOf(documents.firstOrNull { it.id == initialPolicyId } ?: documents.first())
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) {
                androidx.compose.material3.Text(androidx.compose.ui.res.stringResource(R.string.common_close))
            }
        },
        title = {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // weight(1f) lets the title take the remaining width and keeps the pill at the end
                // of the row.
                Text(selected.title, modifier = Modifier.weight(1f), color = tokens.textPrimary)
                // The dialog title always shows the DRAFT pill, whatever the selected document's
                // isDraft value.
                DlStatusPill("DRAFT", tokens.statusAway)
            }
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Chips are matched by id, so selection still shows correctly if equal ids
                    // appear in a freshly built document object.
                    documents.forEach { document ->
                        FilterChip(
                            selected = document.id == selected.id,
                            onClick = { selected = document },
                            label = { Text(document.title) }
                        )
                    }
                }
                // The last-updated label is tinted with the statusAway colour, the same colour as
                // the draft pill, rather than the secondary text colour used on the full screen.
                Text(selected.lastUpdatedLabel, color = tokens.statusAway, style = MaterialTheme.typography.labelSmall)
                // The fixed 260dp height bounds the lazy list inside the dialog's text slot.
                // Sections scroll within that box while the chips and the label above stay in
                // place.
                LazyColumn(
                    modifier = Modifier.height(260.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Selecting another chip replaces selected, and this list recomposes with that
                    // document's sections. The list's scroll position is not keyed to the
                    // document, so it may not return to the top.
                    items(selected.sections) { section ->
                        Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                            Text(section.first, color = tokens.textPrimary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
                            Text(section.second, color = tokens.textSecondary, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }
        },
        containerColor = tokens.surfaceElevated
    )
}
