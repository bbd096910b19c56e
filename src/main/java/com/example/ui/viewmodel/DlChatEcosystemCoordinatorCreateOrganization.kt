/*
 * Creates an organization workspace via the business repository in a coroutine on the coordinator
 * scope; failures lacking a message show a fixed fallback banner.
 */
package com.example.ui.viewmodel

import kotlinx.coroutines.launch

fun DlChatEcosystemCoordinator.createOrganization(
    name: String,
    departmentsCsv: String
): kotlinx.coroutines.Job {
    val repo = businessEcosystemRepository
    return scope.launch {
        repo.createOrganization(name, departmentsCsv)
            .onSuccess { onBanner("Organization workspace created.") }
            .onFailure { onBanner(it.message ?: "Could not create organization.") }
    }
}
