/*
 * Defines plan tiers with rate, quota and app limits, and parses stored tier names.
 */
package com.example.data.model

enum class DeveloperPlanTier(val label: String, val requestsPerMinute: Int, val dailyQuota: Int, val maxApps: Int) {
    FREE("Free", 60, 1_000, 3),
    PRO("Pro", 300, 25_000, 15),
    ENTERPRISE("Enterprise", 1_200, 250_000, 100);

    companion object {
        /**
         * Matches names case-insensitively, so "pro" gives PRO; null or unknown text falls back to
         * FREE.
         */
        fun fromRaw(raw: String?): DeveloperPlanTier =
            entries.firstOrNull { it.name.equals(raw, ignoreCase = true) } ?: FREE
    }
}
