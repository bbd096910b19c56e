/*
 * Places an order and, on success, records an ORDER notification before showing the confirmation
 * banner.
 */
package com.example.ui.viewmodel

import com.example.data.model.BusinessProduct
import com.example.data.repository.BusinessEcosystemRepository

suspend fun DlChatEcosystemCoordinator.placeOrder(
    repository: BusinessEcosystemRepository,
    product: BusinessProduct,
    quantity: Int,
    deliveryMethod: String
) {
    val res = repository.placeOrder(product, quantity, deliveryMethod)
    if (res.isSuccess) {
        repository.addNotification("ORDER", "Order Placed", "Ordered ${quantity}x ${product.name}")
        onBanner("Order submitted.")
    }
    // On failure, the banner shows the error's message, or a fixed text when the message is null.
    res.exceptionOrNull()?.let { onBanner(it.message ?: "Could not place order.") }
}
