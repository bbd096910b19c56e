/*
 * Draws the body of one appeal card in Jetpack Compose as a callable object, so an instance can be
 * passed wherever a composable lambda is expected. The status and its color come from the caller
 * rather than being read from the record here. The pill, the reviewer note and the reply button
 * all follow that given status. Besides drawing, the code only writes to two state holders owned
 * by the caller, through the reply button.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.data.model.AppealRecord
import com.example.data.model.AppealStatus
import com.example.ui.components.DlStatusPill
import com.example.ui.theme.DlTokens

/**
 * Content of one appeal card: attempt header with status pill, reason, optional
 * extra info and reviewer note, and a reply button when more info is requested.
 */
private class AccountStatusAppealContent(
    private val appeal: AppealRecord,
    private val tokens: DlTokens,
    private val aColor: Color,
    private val aStatus: AppealStatus,
    private val infoTargetAppeal: MutableState<AppealRecord?>,
    private val infoDraft: MutableState<String>,
) : @Composable () -> Unit {
    /**
     * Because the class implements the composable function type, this invoke runs when the
     * instance is called as content, using the constructor values and MaterialTheme typography.
     */
    @Composable
    override fun invoke() {
                Column(
                    Modifier.padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // SpaceBetween pushes the attempt label to the start and the pill to the far
                    // end of the full width.
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // appeal.attemptNumber is passed as the format argument of the string
                        // resource.
                        Text(
                            text = stringResource(R.string.account_status_appeal_attempt, appeal.attemptNumber),
                            style = MaterialTheme.typography.titleSmall,
                            color = tokens.textPrimary,
                        )
                        DlStatusPill(text = aStatus.label, color = aColor)
                    }
                    Text(
                        appeal.reason,
                        style = MaterialTheme.typography.bodySmall,
                        color = tokens.textSecondary,
                    )
                    // isNotBlank skips empty or whitespace-only text, so a prefix is never shown
                    // alone.
                    if (appeal.additionalInfo.isNotBlank()) {
                        Text(
                            stringResource(R.string.account_status_extra_info_prefix, appeal.additionalInfo),
                            style = MaterialTheme.typography.bodySmall,
                            color = tokens.textPrimary,
                        )
                    }
                    // The note uses the status color, so it matches the pill.
                    if (appeal.reviewerDecisionNote.isNotBlank()) {
                        Text(
                            stringResource(R.string.account_status_reviewer_note_prefix, appeal.reviewerDecisionNote),
                            style = MaterialTheme.typography.labelMedium,
                            color = aColor,
                        )
                    }
                    // The reply button appears only when the status is INFO_REQUESTED.
                    if (aStatus == AppealStatus.INFO_REQUESTED) {
                        // On click, this appeal becomes the target and the draft is emptied, so a
                        // reply never starts with text left from another appeal; whatever observes
                        // these states reacts.
                        Button(
                            onClick = {
                                infoTargetAppeal.value = appeal
                                infoDraft.value = ""
                            },
                        ) { Text(stringResource(R.string.account_status_provide_info_cta)) }
                    }
                }
    }
}
