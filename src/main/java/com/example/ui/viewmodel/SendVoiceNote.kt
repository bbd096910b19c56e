/*
 * Sends a recorded clip as a VOICE_NOTE message, with its duration, waveform and size. If the clip
 * carries Base64 audio, the audio is embedded inline. Otherwise only a summary note is sent, and a
 * disclosure banner follows.
 */
package com.example.ui.viewmodel

import com.example.R
import com.example.core.RecordedVoiceClip
import com.example.data.model.ChatRoom

internal suspend fun DlChatViewModel.sendVoiceNote(clip: RecordedVoiceClip, chat: ChatRoom, meName: String) {
    // Whole seconds, rounded down, with a floor of one: 4500 ms gives 4, which formats as "0:04",
    // and 300 ms also becomes 1.
    val seconds = (clip.durationMs / 1000).coerceAtLeast(1L)
    val formattedDuration = "${seconds / 60}:${"%02d".format(seconds % 60)}"
    // The missing Base64 audio decides every branch below: the tag, the body text and the banner
    // after a successful send.
    val remoteModeTag = if (clip.base64Audio != null) "INLINE_FIRESTORE_AUDIO" else "LOCAL_CACHE_ONLY_NO_CLOUD_STORAGE"

    val summaryBody = if (clip.base64Audio != null) {
        s(R.string.vm_voice_shared_msg, formattedDuration)
    } else {
        s(R.string.conv_voice_over_limit_note)
    }

    chatRepository.sendMessage(
        chat = chat,
        senderName = meName,
        messageType = "VOICE_NOTE",
        text = summaryBody,
        mediaBase64 = clip.base64Audio,
        audioUrl = remoteModeTag,
        fileDisplayName = "voice_note_${seconds}s.m4a",
        fileMimeType = "audio/mp4",
        fileSizeBytes = clip.fileSizeBytes,
        audioDurationMs = clip.durationMs,
        waveformSamples = clip.waveform,
    ).onSuccess {
        // Storage figures are refreshed only after a successful send.
        refreshStorageStats()
        if (clip.base64Audio == null) {
            _statusBanner.value = s(R.string.vm_voice_large_disclosure, formattedDuration)
        }
    }.onFailure { _statusBanner.value = it.message ?: s(R.string.vm_voice_failed) }
}
