/*
 * Booking states with display labels, parsed from raw text.
 */
package com.example.data.model

enum class BookingStatus(val label: String) {
    REQUESTED("Requested"),
    CONFIRMED("Confirmed"),
    COMPLETED("Completed"),
    CANCELLED("Cancelled");

    companion object {
        /**
         * Case-insensitive; null or unknown input gives REQUESTED.
         */
        fun fromRaw(raw: String?): BookingStatus =
            entries.firstOrNull { it.name.equals(raw, ignoreCase = true) } ?: REQUESTED
    }
}
