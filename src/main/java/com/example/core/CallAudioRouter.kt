/*
 * Manages call audio and picture-in-picture through a stateless singleton that looks up system
 * services from the caller's context on each call. applyAudioRoute sets communication mode, mute
 * state and output device. On Android 12 and later it picks from the communication device list; on
 * older versions it toggles speakerphone and Bluetooth SCO. releaseAudioFocus reverses mute,
 * routing and mode and is the counterpart to run when a call ends. The PiP pair first checks the
 * platform feature, then asks the activity to shrink into a portrait window.
 */
package com.example.core

import android.app.Activity
import android.app.PictureInPictureParams
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.util.Rational

object CallAudioRouter {
    /**
     * Puts the audio manager into communication mode, applies the mute state
     * and routes call audio to the requested output.
     */
    fun applyAudioRoute(context: Context, route: CallAudioRoute, muted: Boolean = false): Result<CallAudioRoute> {
        // If there is no audio service, this returns a failure without changing any audio state.
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            ?: return Result.failure(IllegalStateException("AudioManager unavailable."))

        // An exception from any system setter becomes a failure Result, but steps applied before
        // it stay in effect.
        return try {
            // 1. Enter VoIP communication mode
            audioManager.mode = AudioManager.MODE_IN_COMMUNICATION

            // 2. Set mute state
            audioManager.isMicrophoneMute = muted

            // 3. Route audio based on the requested choice
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Each route maps to exactly one device type, and the when has no else, so a new
                // enum value will not compile until it is mapped here.
                val targetType = when (route) {
                    CallAudioRoute.SPEAKER -> AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
                    CallAudioRoute.EARPIECE -> AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
                    CallAudioRoute.BLUETOOTH -> AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                }
                val targetDevice = audioManager.availableCommunicationDevices.find { 
                    // For BLUETOOTH, BLE headsets and hearing aids also match. The first match in
                    // list order wins, so if only a hearing aid is connected, it is chosen.
                    it.type == targetType || (route == CallAudioRoute.BLUETOOTH && (it.type == AudioDeviceInfo.TYPE_BLE_HEADSET || it.type == AudioDeviceInfo.TYPE_HEARING_AID))
                }
                
                // If SPEAKER or BLUETOOTH finds no device, the current selection stays as it is
                // and success is still returned.
                if (targetDevice != null) {
                    audioManager.setCommunicationDevice(targetDevice)
                } else {
                    // No matching device: only the earpiece route falls back to clearing the selection
                    if (route == CallAudioRoute.EARPIECE) {
                        audioManager.clearCommunicationDevice()
                    }
                }
            } else {
                // Legacy compatibility support
                when (route) {
                    // Speaker and earpiece both stop SCO first and differ only in the speakerphone
                    // flag.
                    CallAudioRoute.SPEAKER -> {
                        audioManager.stopBluetoothSco()
                        audioManager.isBluetoothScoOn = false
                        audioManager.isSpeakerphoneOn = true
                    }
                    CallAudioRoute.EARPIECE -> {
                        audioManager.stopBluetoothSco()
                        audioManager.isBluetoothScoOn = false
                        audioManager.isSpeakerphoneOn = false
                    }
                    // Speakerphone is turned off before SCO starts, so the two outputs are never
                    // requested together.
                    CallAudioRoute.BLUETOOTH -> {
                        audioManager.isSpeakerphoneOn = false
                        audioManager.startBluetoothSco()
                        audioManager.isBluetoothScoOn = true
                    }
                }
            }

            Result.success(route)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Tears down audio control custom modes back to normal playback.
     */
    fun releaseAudioFocus(context: Context) {
        // Without an audio service, teardown is skipped silently.
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                audioManager.clearCommunicationDevice()
            } else {
                @Suppress("DEPRECATION")
                audioManager.isSpeakerphoneOn = false
                @Suppress("DEPRECATION")
                audioManager.stopBluetoothSco()
            }
            // Mute and mode are reset after routing is undone. Any error here is swallowed, so
            // callers never see an exception from teardown.
            audioManager.isMicrophoneMute = false
            audioManager.mode = AudioManager.MODE_NORMAL
        } catch (e: Exception) {
            // Ignore
        }
    }

    /**
     * Checks PiP capabilities
     */
    fun isPipSupported(context: Context): Boolean {
        // The feature query runs only on O and later, because && short-circuits.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && 
               context.packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)
    }

    /**
     * Request the activity to enter PiP mode
     */
    fun enterCallPipMode(activity: Activity): Result<Unit> {
        // Repeating the version test keeps the O-only builder below inside a visible API guard.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || !isPipSupported(activity)) {
            return Result.failure(IllegalStateException("Picture-in-Picture not supported on this device."))
        }

        return try {
            // A 9:16 ratio makes a tall window, for example 360 wide by 640 high.
            val pipParams = PictureInPictureParams.Builder()
                .setAspectRatio(Rational(9, 16))
                .build()
            activity.enterPictureInPictureMode(pipParams)
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
