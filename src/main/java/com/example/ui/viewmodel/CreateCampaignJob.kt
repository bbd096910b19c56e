/*
 * Records a campaign for a business through the repository and banners the outcome.
 */
package com.example.ui.viewmodel

import com.example.data.repository.BusinessEcosystemRepository

internal suspend fun DlChatEcosystemCoordinator.createCampaignJob(
    repository: BusinessEcosystemRepository,
    businessId: String,
    title: String,
    messageBody: String,
    targetTag: String,
    recipientCount: Int,
) {
    // Failure banners the exception message, or fixed text when it is null.
    repository.createCampaign(businessId, title, messageBody, targetTag, recipientCount)
        .onSuccess { onBanner("Campaign broadcast recorded.") }
        .onFailure { onBanner(it.message ?: "Could not send campaign.") }
}
