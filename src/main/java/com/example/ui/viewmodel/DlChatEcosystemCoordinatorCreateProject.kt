/*
 * Launches project creation through the developer repository on the coordinator scope, and reports
 * success, the error's message or a default text as a banner.
 */
package com.example.ui.viewmodel

import kotlinx.coroutines.launch

fun DlChatEcosystemCoordinator.createProject(
    name: String,
    description: String,
    environment: String
): kotlinx.coroutines.Job {
    val repo = developerEcosystemRepository
    return scope.launch {
        repo.createProject(name, description, environment)
            .onSuccess { onBanner("Project created.") }
            .onFailure { onBanner(it.message ?: "Could not create project.") }
    }
}
