/*
 * Lifecycle states for an app, parsed from stored strings.
 */
package com.example.data.model

enum class DeveloperAppStatus(val label: String) {
    DRAFT("Draft"),
    DEVELOPMENT("Development"),
    TESTING("Testing"),
    PUBLISHED("Published"),
    SUSPENDED("Suspended"),
    ARCHIVED("Archived");

    companion object {
        fun fromRaw(raw: String?): DeveloperAppStatus {
            // Matches constant names, not labels, ignoring case; null or unknown text such as
            // "live" yields DRAFT.
            return entries.find { it.name.equals(raw, ignoreCase = true) } ?: DRAFT
        }
    }
}
