/*
 * Parses account types case-insensitively, so "business" yields BUSINESS, while null or
 * unrecognised input falls back to PERSONAL.
 */
package com.example.data.model

enum class DlAccountType(val label: String) {
    PERSONAL("Personal"),
    BUSINESS("Business"),
    CREATOR("Creator"),
    ORGANIZATION("Organization");

    companion object {
        fun fromRaw(raw: String?): DlAccountType =
            entries.firstOrNull { it.name.equals(raw, ignoreCase = true) } ?: PERSONAL
    }
}
