/*
 * Voice or video call kind, parsed by exact name; null or unknown input yields VOICE.
 */
package com.example.data.model

enum class CallType {
    VOICE, VIDEO;

    companion object {
        fun fromRaw(raw: String?): CallType {
            return entries.firstOrNull { it.name == raw } ?: VOICE
        }
    }
}
