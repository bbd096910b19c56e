/*
 * Review states for plugin listings, each pairing the constant name that gets stored with a
 * readable label for display.
 */
package com.example.data.model

enum class PluginReviewStatus(val label: String) {
    DRAFT("Draft"),
    SUBMITTED("Submitted"),
    SECURITY_REVIEW("Security review"),
    PUBLISHED("Published"),
    REJECTED("Rejected"),
    SUSPENDED("Suspended");

    /**
     * Matching compares against name, not label, so the text "Security review" fails to match
     * SECURITY_REVIEW and yields DRAFT.
     */
    companion object {
        // Case-insensitive lookup by constant name; unknown or missing values fall back to DRAFT.
        fun fromRaw(raw: String?): PluginReviewStatus =
            entries.firstOrNull { it.name.equals(raw, ignoreCase = true) } ?: DRAFT
    }
}
