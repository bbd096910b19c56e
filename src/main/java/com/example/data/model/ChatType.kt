/*
 * Lists the kinds of chat room and maps a raw stored type name back to one.
 */
package com.example.data.model

enum class ChatType {
    DIRECT, GROUP, CHANNEL;

    companion object {
        fun fromRaw(raw: String?): ChatType {
            // Names must match exactly, case included, so null, "group" or unknown names fall back
            // to DIRECT.
            return values().find { it.name == raw } ?: DIRECT
        }
    }
}
