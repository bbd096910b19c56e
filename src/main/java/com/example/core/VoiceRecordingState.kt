/*
 * An immutable recording snapshot, replaced whole through copy on each change.
 */
package com.example.core

data class VoiceRecordingState(
    val recording: Boolean = false,
    val paused: Boolean = false,
    val elapsedMs: Long = 0L,
    val waveform: List<Int> = emptyList(),
    val error: String? = null
)
