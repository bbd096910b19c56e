/*
 * Subscription tiers with display labels and per-tier caps on products, members and monthly
 * campaigns.
 */
package com.example.data.model

enum class BusinessSubscriptionTier(
    val label: String,
    val maxProducts: Int,
    val maxMembers: Int,
    val maxMonthlyCampaigns: Int
) {
    FREE("Free", 15, 3, 2),
    PRO("Pro", 250, 20, 25),
    ENTERPRISE("Enterprise", 5000, 250, 500);

    companion object {
        /**
         * Matches the name ignoring case; null or unrecognised text gives FREE, which has the
         * lowest caps.
         */
        fun fromRaw(raw: String?): BusinessSubscriptionTier {
            return entries.firstOrNull { it.name.equals(raw, ignoreCase = true) }
                ?: FREE
        }
    }
}
