/*
 * Saves a keyword automation for a business through the repository and banners the result, using
 * fixed text when a failure has no message.
 */
package com.example.ui.viewmodel

import com.example.data.repository.BusinessEcosystemRepository

internal suspend fun DlChatEcosystemCoordinator.createAutomationJob(
    repository: BusinessEcosystemRepository,
    businessId: String,
    keyword: String,
    responseTemplate: String,
) {
    repository.createAutomation(businessId, keyword, responseTemplate)
        .onSuccess { onBanner("Keyword automation enabled.") }
        .onFailure { onBanner(it.message ?: "Could not save automation.") }
}
