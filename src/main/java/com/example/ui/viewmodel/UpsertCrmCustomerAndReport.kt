/*
 * Saves a customer record through the repository and reports the outcome to the user as a banner
 * on the coordinator.
 */
package com.example.ui.viewmodel

import com.example.data.repository.BusinessEcosystemRepository

internal suspend fun upsertCrmCustomerAndReport(
    repository: BusinessEcosystemRepository,
    businessId: String,
    displayName: String,
    tag: String,
    internalNote: String,
    coordinator: DlChatEcosystemCoordinator
) {
    // On success a fixed confirmation banner is shown; on failure the error's message is shown,
    // falling back to a generic text when that message is null.
    repository.upsertCrmCustomer(
        businessId = businessId,
        displayName = displayName,
        tag = tag,
        internalNote = internalNote
    ).fold(
        onSuccess = { coordinator.onBanner("Customer saved to CRM.") },
        onFailure = { coordinator.onBanner(it.message ?: "Could not save CRM record.") }
    )
}
