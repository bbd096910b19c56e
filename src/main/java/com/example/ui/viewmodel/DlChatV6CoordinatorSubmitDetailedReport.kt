/*
 * Sends a detailed report through the trust-and-safety repository and turns the result into a
 * banner. The assessment label is shown on success, and the error text on failure. All nine values
 * are passed on in constructor order, and the optional ones may be null.
 */
package com.example.ui.viewmodel

import com.example.data.model.ReportCategory
import com.example.data.repository.TrustSafetyRepository

internal class DlChatV6CoordinatorSubmitDetailedReport(
    private val repo: TrustSafetyRepository,
    private val targetUid: String,
    private val targetType: String,
    private val category: ReportCategory,
    private val reason: String,
    private val chatId: String?,
    private val messageId: String?,
    private val storyId: String?,
    private val targetName: String?,
    private val evidenceSnippet: String?,
    private val coordinator: DlChatV6Coordinator
) {
    suspend fun run() {
        val result = repo.submitDetailedReport(
            targetUid, targetType, category, reason,
            chatId, messageId, storyId, targetName, evidenceSnippet
        )
        // The label is made readable by turning underscores into spaces and lowercasing it. For
        // example, a label like SOME_LABEL is shown as "some label".
        result.onSuccess { assessment ->
            coordinator.onBanner("Report submitted (${assessment.label.replace('_', ' ').lowercase()}).")
        }
        // A null exception message falls back to the generic text.
        result.onFailure { e ->
            coordinator.onBanner(e.message ?: "Couldn't submit report.")
        }
    }
}
