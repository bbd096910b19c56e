/*
 * Order states with display labels, parsed from stored strings.
 */
package com.example.data.model

enum class BusinessOrderStatus(val label: String) {
    DRAFT("Draft"),
    PENDING_CONFIRMATION("Pending"),
    CONFIRMED("Confirmed"),
    PROCESSING("Processing"),
    SHIPPED("Shipped"),
    COMPLETED("Completed"),
    CANCELLED("Cancelled");

    companion object {
        fun fromRaw(raw: String?): BusinessOrderStatus {
            // Matches the constant name ignoring case, so "shipped" gives SHIPPED; null or unknown
            // text yields PENDING_CONFIRMATION.
            return entries.firstOrNull { it.name.equals(raw, ignoreCase = true) }
                ?: PENDING_CONFIRMATION
        }
    }
}
