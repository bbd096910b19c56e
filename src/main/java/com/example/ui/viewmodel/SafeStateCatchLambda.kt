/*
 * Handles errors for a state flow. It searches the exception and its cause chain for a Firestore
 * exception, rethrows bare cancellations, and otherwise logs the error and emits the fallback
 * value.
 */
package com.example.ui.viewmodel

import android.util.Log

import com.google.firebase.firestore.FirebaseFirestoreException

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.FlowCollector

/** Catch handler for a state stream: logs the error and falls back to the initial value. */
private class SafeStateCatchLambda(
    private val tag: String,
    private val initial: Any?
) {
    suspend operator fun invoke(collector: FlowCollector<Any?>, e: Throwable) {
        // The walk ends at the root exception, because generateSequence stops once a cause is
        // null.
        val firestoreException = generateSequence(e) { it.cause }
            .filterIsInstance<FirebaseFirestoreException>()
            .firstOrNull()
        // Plain cancellations propagate; Firestore errors wrapped in a cancellation are handled.
        if (firestoreException == null && e is CancellationException) throw e
        Log.w("DlEcosystem", "$tag stream error", firestoreException ?: e)
        // Collectors receive the initial value in place of the failed output.
        collector.emit(initial)
    }
}
