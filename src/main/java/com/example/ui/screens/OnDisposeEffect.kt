/*
 * Holds the recorder, the playback controller and the typing callback, so that one dispose call
 * shuts all three down together.
 */
package com.example.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.example.core.VoicePlaybackController
import com.example.core.VoiceRecorderController

// Clean up recorder and playback when the composable leaves the composition.
class OnDisposeEffect(
    private val recorderController: VoiceRecorderController,
    private val playbackController: VoicePlaybackController,
    private val onTypingChanged: (Boolean) -> Unit
) : DisposableEffectResult {
    override fun dispose() {
        // Each call to dispose cancels recording, then stops playback, then passes false to the
        // typing callback, in that fixed order.
        recorderController.cancelRecording()
        playbackController.stop()
        onTypingChanged(false)
    }
}
