/*
 * Call states parsed from stored names by exact, case-sensitive match; null or unknown input
 * becomes ENDED.
 */
package com.example.data.model

enum class CallStatus {
    RINGING, ACTIVE, ENDED, DECLINED, MISSED;

    companion object {
        fun fromRaw(raw: String?): CallStatus {
            return entries.firstOrNull { it.name == raw } ?: ENDED
        }
    }
}
