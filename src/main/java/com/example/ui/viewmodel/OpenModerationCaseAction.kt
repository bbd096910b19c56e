/*
 * Opens a case from the report under the coordinator's current staff role and shows the result on
 * the banner.
 */
package com.example.ui.viewmodel

import com.example.data.model.ModerationReport
import com.example.data.repository.TrustSafetyRepository

/**
 * Hands a [ModerationReport] to the repository to create a moderation case.
 */
class OpenModerationCaseAction(
    private val repository: TrustSafetyRepository,
    private val report: ModerationReport,
    private val coordinator: DlChatV6Coordinator,
) {
    suspend fun run() {
        val result = repository.createModerationCaseFromReport(report, coordinator.staffRoleState.value)
        // The case id returned on success goes into the banner text; for example, id 42 gives
        // "Moderation case #42 opened."
        result.onSuccess { caseId ->
            coordinator.onBanner.invoke("Moderation case #$caseId opened.")
        }
        result.onFailure { e ->
            coordinator.onBanner.invoke(e.message ?: "Couldn't open case.")
        }
    }
}
