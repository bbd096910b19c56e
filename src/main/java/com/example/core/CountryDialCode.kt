/*
 * Holds one country's ISO code, name, dial prefix, flag and sample local number as immutable value
 * data.
 */
package com.example.core

data class CountryDialCode(
    val isoCode: String, // e.g., "US", "IN", "PK"
    val name: String,    // e.g., "United States", "India"
    val dialCode: String, // e.g., "+1", "+91"
    val flagEmoji: String, // e.g., "🇺🇸", "🇮🇳"
    val exampleLocal: String // sample number in local format
)
