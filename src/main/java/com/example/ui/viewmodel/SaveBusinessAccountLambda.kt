/*
 * Saves a business profile by passing every form field to the repository by name. It forwards
 * existingId exactly as given, even when it is null, and turns the outcome into one banner
 * message.
 */
package com.example.ui.viewmodel

import com.example.data.repository.BusinessEcosystemRepository

/** Launched by [DlChatEcosystemCoordinator]; reports the save outcome through its banner. */
private class SaveBusinessAccountLambda(
    private val repository: BusinessEcosystemRepository,
    private val existingId: String?,
    private val accountType: String,
    private val name: String,
    private val username: String,
    private val category: String,
    private val description: String,
    private val hours: String,
    private val awayMessage: String,
    private val coordinator: DlChatEcosystemCoordinator
) {
    suspend operator fun invoke() {
        // Named arguments keep the eight string fields matched to the right parameters, so a
        // swapped field cannot slip through silently.
        repository.saveBusinessAccount(
            existingId = existingId,
            accountType = accountType,
            name = name,
            username = username,
            category = category,
            description = description,
            hours = hours,
            awayMessage = awayMessage
        ).onSuccess {
            // The success text is the same whether existingId is null or set.
            coordinator.onBanner("Business profile saved.")
        }.onFailure { e ->
            coordinator.onBanner(e.message ?: "Could not save business profile.")
        }
    }
}
