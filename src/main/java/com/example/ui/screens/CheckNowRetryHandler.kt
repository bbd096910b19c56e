/*
 * Packages a retry of the update check as a () -> Unit, holding the same captured states as
 * CheckNowClickHandler, so a retry runs the identical checkNow path. The Compose states are held
 * by reference, so checkNow sees and changes their live values on every call. Only
 * currentVersionCode is copied as a fixed Int when the handler is created.
 */
package com.example.ui.screens

import android.content.SharedPreferences

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import com.example.core.AppReleaseInfo
import com.example.data.repository.UpdateCenterRepository

import kotlinx.coroutines.CoroutineScope

/** Runs check-now with the captured update-center state. */
private class CheckNowRetryHandler(
    private val repository: UpdateCenterRepository,
    private val scope: CoroutineScope,
    private val phase: MutableState<UpdatePhase>,
    private val errorMessage: MutableState<String?>,
    private val lastCheckMs: MutableLongState,
    private val currentVersionCode: Int,
    private val latestRelease: MutableState<AppReleaseInfo?>,
    private val history: MutableState<List<AppReleaseInfo>>,
    private val prefs: SharedPreferences,
    private val autoCheck: MutableState<Boolean>,
    private val wifiOnly: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Every call starts a fresh checkNow with the same captured objects, and the handler keeps
        // no state of its own between calls.
        checkNow(
            repository = repository,
            scope = scope,
            phase = phase,
            errorMessage = errorMessage,
            lastCheckMs = lastCheckMs,
            currentVersionCode = currentVersionCode,
            latestRelease = latestRelease,
            history = history,
            prefs = prefs,
            autoCheck = autoCheck,
            wifiOnly = wifiOnly
        )
    }
}
