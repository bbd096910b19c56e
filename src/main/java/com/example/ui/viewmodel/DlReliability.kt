/*
 * Reports recovered failures (a state stream that fell back to its initial value) to the log, so
 * they stay visible without reaching the user.
 */
package com.example.ui.viewmodel

import android.util.Log

object DlReliability {
    private const val TAG = "DlReliability"

    fun report(message: String) {
        Log.w(TAG, message)
    }

    fun reportThrowable(throwable: Throwable, message: String) {
        Log.e(TAG, message, throwable)
    }
}
