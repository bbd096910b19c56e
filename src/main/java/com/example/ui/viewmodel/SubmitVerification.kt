/*
 * Sends a verification request for a business account to the repository, with its website, contact
 * email and document note, then posts one coordinator banner with the outcome.
 */
package com.example.ui.viewmodel

import com.example.data.model.BusinessAccount
import com.example.data.repository.BusinessEcosystemRepository

suspend fun submitVerification(
    repo: BusinessEcosystemRepository,
    business: BusinessAccount,
    websiteUrl: String,
    contactEmail: String,
    documentNote: String,
    coordinator: DlChatEcosystemCoordinator
) {
    val res = repo.submitVerification(business, websiteUrl, contactEmail, documentNote)
    if (res.isSuccess) coordinator.onBanner("Verification submitted for review.")
    // Only a failed result carries an exception, so at most one banner appears.
    res.exceptionOrNull()?.let { e -> coordinator.onBanner(e.message ?: "Could not submit verification.") }
}
