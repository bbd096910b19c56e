/*
 * Holds the fixed list of premium features, each pairing a title with free-tier and pro-tier limit
 * descriptions.
 */
package com.example.data.model

object DlPremiumCatalog {
    /**
     * Limits are free-form text rather than numbers, so nothing here enforces them, and the list
     * order is the order callers iterate.
     */
    val features: List<DlPremiumFeature> = listOf(
        DlPremiumFeature("Custom Chat Folders", "Up to 10 folders", "Unlimited folders & icons"),
        DlPremiumFeature("Media Attachment Cap", "Standard Firestore caps", "Cloud Storage bucket ready"),
        DlPremiumFeature("Exclusive DL Stickers", "Standard Legion pack", "Animated Legion Crests"),
        DlPremiumFeature("Pinned Conversations", "Up to 5 pinned chats", "Unlimited pinned chats"),
        DlPremiumFeature("Voice Note Summaries", "On-demand summaries", "Priority voice summarization")
    )
}
