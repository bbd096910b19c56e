/*
 * Schedules a booking for one account and time slot. It reads the coordinator's current bookings
 * snapshot, passes it to the repository along with the customer, the service and the slot bounds,
 * and turns the result into one banner message.
 */
package com.example.ui.viewmodel

import com.example.data.model.BusinessAccount
import com.example.data.model.BusinessBooking
import com.example.data.repository.BusinessEcosystemRepository

/** Launched by [DlChatEcosystemCoordinator]; books against its current bookings and reports through its banner. */
private class ScheduleBookingLambda(
    private val repository: BusinessEcosystemRepository,
    private val account: BusinessAccount,
    private val customerName: String,
    private val serviceName: String,
    private val slotStartEpochMs: Long,
    private val slotEndEpochMs: Long,
    private val coordinator: DlChatEcosystemCoordinator
) {
    suspend operator fun invoke() {
        // The snapshot is read once when the call starts, so bookings that arrive later are not in
        // the list the repository checks against.
        val existingBookings: List<BusinessBooking> = coordinator.bookingsState.value
        // Slot bounds are epoch milliseconds and are passed on unchanged.
        val result = repository.scheduleBooking(
            business = account,
            customerName = customerName,
            serviceName = serviceName,
            slotStartEpochMs = slotStartEpochMs,
            slotEndEpochMs = slotEndEpochMs,
            existingBookings = existingBookings
        )
        result
            .onSuccess { coordinator.onBanner("Booking scheduled.") }
            .onFailure { e ->
                coordinator.onBanner(e.message ?: "Could not schedule booking.")
            }
    }
}
