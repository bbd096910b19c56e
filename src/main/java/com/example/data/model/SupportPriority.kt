/*
 * Fixed priority levels, each with a display label.
 */
package com.example.data.model

enum class SupportPriority(val label: String) {
    LOW("Low"),
    NORMAL("Normal"),
    HIGH("High"),
    URGENT("Urgent");

    companion object {
        /**
         * Matches the enum name exactly, so "low" or any unknown value yields NORMAL.
         */
        fun fromRaw(raw: String): SupportPriority =
            entries.firstOrNull { it.name == raw } ?: NORMAL
    }
}
