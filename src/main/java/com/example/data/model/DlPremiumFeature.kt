/*
 * Holds one premium feature row, with a title plus free and pro limit text.
 */
package com.example.data.model

data class DlPremiumFeature(
    val title: String,
    val freeLimit: String,
    val proLimit: String
)
