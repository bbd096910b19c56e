/*
 * Effect cleanup that, when disposed, releases audio focus through CallAudioRouter using the
 * captured context.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import com.example.core.CallAudioRouter

private class AudioFocusRelease(
    private val context: Context
) : DisposableEffectResult {
    override fun dispose() {
        CallAudioRouter.releaseAudioFocus(context)
    }
}
