/*
 * Wraps a check-now request as a no-argument function object, so it can be passed wherever a () ->
 * Unit callback is expected, such as a click. The constructor captures the repository, the
 * coroutine scope, the preferences and the mutable update-center states. Each invocation forwards
 * all of them unchanged to checkNow, which reads and updates those shared states.
 * currentVersionCode is a plain Int fixed when the handler is built.
 */
package com.example.ui.screens

import android.content.SharedPreferences

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import com.example.core.AppReleaseInfo
import com.example.data.repository.UpdateCenterRepository

import kotlinx.coroutines.CoroutineScope

/** Runs check-now with the captured update-center state. */
private class CheckNowClickHandler(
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
        // Arguments are passed by name, so each captured state binds to the matching checkNow
        // parameter regardless of parameter order.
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
