/*
 * Immutable snapshot of voice playback; defaults describe an idle player at 1x speed.
 */
package com.example.core

data class VoicePlaybackState(
    val activeMessageId: String? = null,
    val playing: Boolean = false,
    val speed: Float = 1f,
    val positionMs: Int = 0,
    val durationMs: Int = 0,
    val error: String? = null
)
