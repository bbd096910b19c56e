/*
 * Bot privacy modes with display labels, parsed from stored text.
 */
package com.example.data.model

enum class BotPrivacyMode(val label: String) {
    COMMANDS_AND_MENTIONS("Commands & mentions only"),
    EXPLICIT_CHATS_ONLY("Explicitly added chats only");

    companion object {
        /**
         * Case-insensitive; null or unrecognized text falls back to COMMANDS_AND_MENTIONS.
         */
        fun fromRaw(raw: String?): BotPrivacyMode =
            entries.firstOrNull { it.name.equals(raw, ignoreCase = true) }
                ?: COMMANDS_AND_MENTIONS
    }
}
