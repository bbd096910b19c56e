/*
 * Plays base64-encoded voice messages one at a time and publishes progress through a StateFlow.
 * togglePlay pauses or resumes the current message, or stops the old player, caches the decoded
 * audio and starts a MediaPlayer on it. A Main-thread coroutine polls position during playback,
 * and stop releases the player but keeps the speed.
 */
package com.example.core

import android.content.Context
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.util.Base64
import com.example.R
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class VoicePlaybackController(
    private val context: Context,
    private val scope: CoroutineScope
) {
    private var player: MediaPlayer? = null
    private var progressJob: Job? = null

    private val _state = MutableStateFlow(VoicePlaybackState())
    val state: StateFlow<VoicePlaybackState> = _state.asStateFlow()

    /**
     * Same id with a live player toggles pause and resume; anything else rebuilds playback from
     * the given audio.
     */
    fun togglePlay(messageId: String, base64Audio: String?) {
        val cur = _state.value
        // A matching id with no player, as after an error, reloads below.
        if (cur.activeMessageId == messageId) {
            player?.let { mp ->
                if (mp.isPlaying) {
                    mp.pause()
                    _state.value = cur.copy(playing = false)
                } else {
                    mp.start()
                    _state.value = cur.copy(playing = true)
                    // Polling must restart because the loop ends when playback pauses.
                    startProgressLoop()
                }
                return
            }
        }
        // cur was read before this reset, so cur.speed still carries the chosen speed forward.
        stop()

        if (base64Audio.isNullOrBlank()) {
            _state.value = VoicePlaybackState(
                activeMessageId = messageId,
                error = context.getString(R.string.voice_audio_too_large)
            )
            return
        }
        try {
            val bytes = Base64.decode(base64Audio, Base64.DEFAULT)
            // Files are named by message id, so replaying a message overwrites the same file.
            val dir = File(context.cacheDir, "dl_voice_playback").apply { mkdirs() }
            val f = File(dir, "$messageId.m4a")
            FileOutputStream(f).use { it.write(bytes) }

            val mp = MediaPlayer()
            player = mp
            mp.setDataSource(f.absolutePath)
            mp.prepare()
            mp.playbackParams = PlaybackParams().setSpeed(cur.speed)
            mp.setOnCompletionListener { _state.value = _state.value.copy(playing = false) }
            mp.start()
            _state.value = VoicePlaybackState(
                activeMessageId = messageId,
                playing = true,
                speed = cur.speed,
                durationMs = mp.duration.coerceAtLeast(1)
            )
            startProgressLoop()
        } catch (e: Exception) {
            // Any decode, write or player error ends in an error state for this message.
            stop()
            _state.value = VoicePlaybackState(
                activeMessageId = messageId,
                error = context.getString(R.string.voice_playback_failed)
            )
        }
    }

    // Cycles the playback speed 1x -> 1.5x -> 2x -> 1x.
    fun cycleSpeed() {
        val cur = _state.value
        // Exact float matches work since speed only holds these literals; e.g. 1.25f would reset
        // to 1f.
        val next = when (cur.speed) {
            1f -> 1.5f
            1.5f -> 2f
            else -> 1f
        }
        player?.let { mp ->
            try {
                mp.playbackParams = PlaybackParams().setSpeed(next)
            } catch (e: Exception) {}
        }
        // Stored even with no player, so the next new message starts at this speed.
        _state.value = _state.value.copy(speed = next)
    }

    private fun startProgressLoop() {
        progressJob?.cancel()
        progressJob = scope.launch(Dispatchers.Main) {
            // Ticks every 120 ms and exits once the player pauses, finishes or is cleared by
            // stop().
            while (player?.isPlaying == true && player != null) {
                player?.let { mp ->
                    _state.value = _state.value.copy(
                        positionMs = mp.currentPosition,
                        durationMs = mp.duration.coerceAtLeast(1)
                    )
                }
                delay(120)
            }
        }
    }

    fun stop() {
        progressJob?.cancel()
        progressJob = null
        try { player?.stop() } catch (e: Exception) {}
        try { player?.release() } catch (e: Exception) {}
        player = null
        // Only speed survives the reset.
        _state.value = VoicePlaybackState(speed = _state.value.speed)
    }
}
