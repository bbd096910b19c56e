/*
 * Lists message content kinds and maps a raw stored name back to one.
 */
package com.example.data.model

enum class MessageType {
    TEXT, IMAGE, POLL, QUIZ, STICKER, CODE, 
    VOICE_NOTE, LOCATION, CONTACT, AI_SUMMARY,
    DOCUMENT, VIDEO, AUDIO;

    companion object {
        fun fromRaw(raw: String?): MessageType {
            // Names must match exactly, case included, so null, "image" or unknown names fall back
            // to TEXT.
            return values().find { it.name == raw } ?: TEXT
        }
    }
}
