/*
 * Moves an order to a new status through the repository, then announces the result as a
 * coordinator banner.
 */
package com.example.ui.viewmodel

import com.example.data.repository.BusinessEcosystemRepository

suspend fun updateOrderStatus(
    repo: BusinessEcosystemRepository,
    orderId: String,
    nextStatus: String,
    coordinator: DlChatEcosystemCoordinator
) {
    val res = repo.updateOrderStatus(orderId, nextStatus)
    // The banner repeats the requested status text exactly as it was passed in.
    if (res.isSuccess) coordinator.onBanner("Order status updated to $nextStatus.")
    res.exceptionOrNull()?.let { e -> coordinator.onBanner(e.message ?: "Could not update order status.") }
}
