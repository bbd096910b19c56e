package com.example.data.model

import kotlin.Pair

/**
 * Structured legal policy document made of titled sections.
 */
data class LegalPolicyDocument(
    val id: String,
    val title: String,
    val versionTag: String,
    val isDraft: Boolean = true,
    val lastUpdatedLabel: String,
    val sections: List<Pair<String, String>>
)
