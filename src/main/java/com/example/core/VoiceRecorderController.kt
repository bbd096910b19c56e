/*
 * Records microphone audio to an AAC file in the app cache and publishes progress through a single
 * state flow. startRecording configures a MediaRecorder and starts a coroutine loop that adds
 * elapsed time and level samples while the session is not paused. togglePauseResume flips the
 * paused flag, and cancelRecording discards everything. finishRecording stops the recorder and
 * turns the file into a clip, inlining the bytes as Base64 when they are small enough. The
 * recorder, file and meter job are shared fields, and stopInternal is the one place that tears
 * them down.
 */
package com.example.core

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import android.util.Base64
import com.example.R
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class VoiceRecorderController(
    private val context: Context,
    private val scope: CoroutineScope
) {
    companion object {
        /**
         * Clips of up to this many bytes get a Base64 payload; larger clips get a null payload and
         * tooLarge set.
         */
        const val MAX_INLINE_AUDIO_BYTES = 280_000
    }

    private val _state = MutableStateFlow(VoiceRecordingState())
    val state: StateFlow<VoiceRecordingState> = _state.asStateFlow()

    private var recorder: MediaRecorder? = null
    private var outputFile: File? = null
    private var meterJob: Job? = null

    fun startRecording(): Boolean {
        // Tears down any earlier session and deletes its file, so an old recorder is never left
        // holding the microphone.
        stopInternal(deleteFile = true)
        return try {
            val folder = File(context.cacheDir, "dl_voice_notes").apply { mkdirs() }
            val file = File(folder, "dl_vn_${System.currentTimeMillis()}.m4a")
            val mediaRecorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                MediaRecorder(context)
            } else {
                @Suppress("DEPRECATION")
                MediaRecorder()
            }
            // MediaRecorder needs this order: source, then format, then encoder settings, then
            // prepare before start; a different order throws IllegalStateException.
            mediaRecorder.apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setAudioEncodingBitRate(32_000)
                setAudioSamplingRate(16_000)
                setOutputFile(file.absolutePath)
                prepare()
                start()
            }
            recorder = mediaRecorder
            outputFile = file
            // recording must already be true here, because the meter loop exits at once when it
            // reads false.
            _state.value = VoiceRecordingState(recording = true)
            startMeterLoop()
            true
        } catch (error: Exception) {
            _state.value = VoiceRecordingState(
                error = context.getString(R.string.voice_mic_unavailable)
            )
            // Frees a half-configured recorder and deletes the partial file, while the error state
            // set above stays in place.
            stopInternal(deleteFile = true)
            false
        }
    }

    fun togglePauseResume() {
        val mediaRecorder = recorder ?: return
        val current = _state.value
        if (!current.recording) return
        try {
            if (current.paused) {
                mediaRecorder.resume()
                _state.value = current.copy(paused = false)
            } else {
                mediaRecorder.pause()
                _state.value = current.copy(paused = true)
            }
        } catch (error: Exception) {
            // The copy keeps recording and paused as they were, so the session continues in its
            // previous mode with an error attached.
            _state.value = current.copy(error = "Pause/resume failed: ${error.message}")
        }
    }

    fun cancelRecording() {
        stopInternal(deleteFile = true)
        _state.value = VoiceRecordingState()
    }

    fun finishRecording(): RecordedVoiceClip? {
        // Taken before the reset below, which would zero elapsedMs and empty the waveform.
        val current = _state.value
        val file = outputFile
        // The file is kept so it can be read, and outputFile stays set until the next
        // startRecording or cancelRecording deletes it.
        stopInternal(deleteFile = false)
        _state.value = VoiceRecordingState()
        if (file == null || !file.exists()) return null
        return try {
            val bytes = file.readBytes()
            val tooLarge = bytes.size > MAX_INLINE_AUDIO_BYTES
            val inline = if (!tooLarge) Base64.encodeToString(bytes, Base64.NO_WRAP) else null
            // Time only grows in 150 ms unpaused ticks, so two ticks (300 ms) are reported as 500.
            val duration = current.elapsedMs.coerceAtLeast(500L)
            // If no samples were taken, the waveform falls back to a fixed five-bar shape.
            RecordedVoiceClip(
                base64Audio = inline,
                durationMs = duration,
                waveform = current.waveform.takeLast(36).ifEmpty { listOf(20, 45, 70, 50, 30) },
                fileSizeBytes = bytes.size.toLong(),
                exceedsInlineLimit = tooLarge
            )
        } catch (error: Exception) {
            null
        }
    }

    // Samples the input level every 150 ms into a rolling waveform while recording.
    private fun startMeterLoop() {
        meterJob?.cancel()
        // Paused iterations only wait, so paused time adds nothing to elapsedMs or the waveform.
        meterJob = scope.launch(Dispatchers.Main) {
            while (_state.value.recording) {
                delay(150)
                val current = _state.value
                if (!current.paused) {
                    val amplitude = try {
                        recorder?.maxAmplitude ?: 0
                    } catch (_: Exception) {
                        0
                    }
                    // Maps the 0..32767 peak to a percentage with a floor of 8: 16384 gives 50,
                    // and silence gives 8.
                    val normalized = (amplitude / 32767f * 100f).toInt().coerceIn(8, 100)
                    _state.value = current.copy(
                        elapsedMs = current.elapsedMs + 150,
                        waveform = (current.waveform + normalized).takeLast(36)
                    )
                }
            }
        }
    }

    private fun stopInternal(deleteFile: Boolean) {
        meterJob?.cancel()
        meterJob = null
        try {
            // stop throws when no audio was captured; that error is swallowed so release and
            // cleanup still run.
            recorder?.stop()
        } catch (_: Exception) {
        }
        try {
            recorder?.release()
        } catch (_: Exception) {
        }
        recorder = null
        if (deleteFile) {
            outputFile?.delete()
            outputFile = null
        }
    }
}
