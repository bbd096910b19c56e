/*
 * Call audio output routes, each paired with a display label.
 */
package com.example.core

/** An output route for call audio. */
enum class CallAudioRoute(val label: String) {
    EARPIECE("Earpiece"),
    SPEAKER("Speaker"),
    BLUETOOTH("Bluetooth")
}
