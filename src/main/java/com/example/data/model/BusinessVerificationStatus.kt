/*
 * Verification states with display labels, where fromRaw turns a stored status string back into a
 * state.
 */
package com.example.data.model

enum class BusinessVerificationStatus(val label: String) {
    NOT_SUBMITTED("Not submitted"),
    DRAFT("Draft"),
    SUBMITTED("Under review"),
    APPROVED("Verified"),
    REJECTED("Needs attention");

    companion object {
        fun fromRaw(raw: String?): BusinessVerificationStatus {
            // Names match ignoring case, so "approved" gives APPROVED, while null or unknown text
            // gives NOT_SUBMITTED.
            return entries.firstOrNull { it.name.equals(raw, ignoreCase = true) } ?: NOT_SUBMITTED
        }
    }
}
