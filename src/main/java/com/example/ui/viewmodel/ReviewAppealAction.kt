/*
 * Sends a status decision for one appeal under the coordinator's current staff role, then shows
 * one banner naming the new status or the failure.
 */
package com.example.ui.viewmodel

import com.example.data.model.AppealRecord
import com.example.data.model.AppealStatus
import com.example.data.repository.TrustSafetyRepository

/**
 * Submits a new [nextStatus] decision for [appeal], with reviewer [note], to
 * the repository.
 */
class ReviewAppealAction(
    private val repository: TrustSafetyRepository,
    private val appeal: AppealRecord,
    private val nextStatus: AppealStatus,
    private val note: String,
    private val coordinator: DlChatV6Coordinator,
) {
    suspend fun run() {
        val result = repository.reviewAppeal(appeal, nextStatus, note, coordinator.staffRoleState.value)
        result.onSuccess {
            // The banner uses the requested nextStatus's label, not a status read back from the
            // repository.
            coordinator.onBanner.invoke("Appeal marked ${nextStatus.label}.")
        }
        result.onFailure { e ->
            coordinator.onBanner.invoke(e.message ?: "Couldn't review appeal.")
        }
    }
}
