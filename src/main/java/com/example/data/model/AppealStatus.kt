/*
 * Lists the appeal states with readable labels and maps stored names back to a state.
 */
package com.example.data.model

enum class AppealStatus(val label: String) {
    SUBMITTED("Submitted"),
    UNDER_REVIEW("Under review"),
    INFO_REQUESTED("More info requested"),
    APPROVED("Approved"),
    REJECTED("Rejected"),
    CLOSED("Closed");

    companion object {
        /**
         * Compares against constant names, not labels, so null or unmatched text yields SUBMITTED.
         */
        fun fromRaw(raw: String?): AppealStatus =
            entries.firstOrNull { it.name == raw } ?: SUBMITTED
    }
}
