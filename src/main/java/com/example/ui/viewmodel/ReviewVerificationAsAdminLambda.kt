/*
 * Wraps one admin review call as a suspend invocable object: it passes the verification record,
 * the decision and the note to the repository, then turns the result into a single banner message.
 */
package com.example.ui.viewmodel

import com.example.data.model.BusinessVerificationRecord
import com.example.data.repository.BusinessEcosystemRepository

/** Launched by [DlChatEcosystemCoordinator]; reports the review outcome through its banner. */
private class ReviewVerificationAsAdminLambda(
    private val repository: BusinessEcosystemRepository,
    private val verification: BusinessVerificationRecord,
    private val approved: Boolean,
    private val reviewerNote: String,
    private val coordinator: DlChatEcosystemCoordinator
) {
    suspend operator fun invoke() {
        repository.reviewVerificationAsAdmin(verification, approved, reviewerNote)
            .onSuccess {
                // The message text comes from the approved flag passed in, not from anything the
                // repository returns.
                coordinator.onBanner(if (approved) "Business verified." else "Verification rejected.")
            }
            .onFailure { e ->
                coordinator.onBanner(e.message ?: "Could not update verification.")
            }
    }
}
