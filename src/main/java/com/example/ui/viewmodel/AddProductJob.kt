/*
 * Adds a catalog product through the repository and reports the outcome on the coordinator's
 * banner.
 */
package com.example.ui.viewmodel

import com.example.data.repository.BusinessEcosystemRepository

internal suspend fun DlChatEcosystemCoordinator.addProductJob(
    repository: BusinessEcosystemRepository,
    businessId: String,
    name: String,
    description: String,
    priceCents: Long,
    stockQty: Int,
    productType: String,
) {
    // Failure shows the exception's message, or a fixed fallback when that message is null.
    repository.addProduct(businessId, name, description, priceCents, stockQty, productType)
        .onSuccess { onBanner("Product added to catalog.") }
        .onFailure { onBanner(it.message ?: "Could not add product.") }
}
