/*
 * Holds one recorded voice clip, its optional inline Base64 audio and measurements.
 */
package com.example.core

data class RecordedVoiceClip(
    val base64Audio: String?,
    val durationMs: Long,
    val waveform: List<Int>,
    val fileSizeBytes: Long,
    val exceedsInlineLimit: Boolean
)
