/*
 * Presence states, each with a label for display.
 */
package com.example.data.model

enum class OnlineStatus(val label: String) {
    ONLINE("Online"),
    AWAY("Away"),
    DND("Do Not Disturb"),
    OFFLINE("Offline");

    companion object {
        // Unknown or missing values fall back to ONLINE
        fun fromRaw(raw: String?): OnlineStatus {
            // Matching is exact and case-sensitive on the constant name, so "online" or null also
            // yields ONLINE.
            return entries.firstOrNull { it.name == raw } ?: ONLINE
        }
    }
}
