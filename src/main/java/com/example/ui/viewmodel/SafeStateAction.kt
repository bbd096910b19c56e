/*
 * Turns an upstream failure into one emission of the initial value, so collectors get a fallback
 * state.
 */
package com.example.ui.viewmodel

import android.util.Log

import com.google.firebase.firestore.FirebaseFirestoreException

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.FlowCollector

/**
 * Handles an upstream stream error by logging it and emitting [initial] instead:
 *   - the cause chain is walked for a [FirebaseFirestoreException]; if one is
 *     found it is the logged cause, otherwise the original error is logged;
 *   - a [CancellationException] with no Firestore cause is rethrown.
 */
class SafeStateAction(private val tag: String, private val initial: Any?) {
    suspend fun run(collector: FlowCollector<Any?>, e: Throwable) {
        // The walk starts at e itself; a wrapper whose cause is a Firestore exception logs that
        // inner cause.
        val firestoreError = generateSequence(e) { it.cause }
            .filterIsInstance<FirebaseFirestoreException>()
            .firstOrNull()
        // Coroutine cancellation throws this type, so rethrowing keeps cancellation propagating
        // rather than emitting a fallback.
        if (firestoreError == null && e is CancellationException) {
            throw e
        }
        Log.w("DlChatV6", "$tag stream error", firestoreError ?: e)
        collector.emit(initial)
    }
}
