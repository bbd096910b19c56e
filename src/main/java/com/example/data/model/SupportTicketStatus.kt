/*
 * Support ticket states, each with a display label.
 */
package com.example.data.model

enum class SupportTicketStatus(val label: String) {
    OPEN("Open"),
    ASSIGNED("Assigned"),
    WAITING_ON_USER("Waiting on you"),
    WAITING_ON_SUPPORT("Waiting on support"),
    ESCALATED("Escalated"),
    RESOLVED("Resolved"),
    CLOSED("Closed");

    companion object {
        /**
         * Matches the stored enum name exactly; null, unknown or differently cased values fall
         * back to OPEN.
         */
        fun fromRaw(raw: String?): SupportTicketStatus =
            entries.firstOrNull { it.name == raw } ?: OPEN
    }
}
