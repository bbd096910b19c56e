/*
 * Turns a stream failure into an error state that collectors can render, rather than letting it
 * end collection.
 */
package com.example.ui.viewmodel

import android.util.Log
import com.example.data.model.UiState
import com.google.firebase.firestore.FirebaseFirestoreException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps a thrown `Throwable` from a stream onto a `UiState.Error` payload.
 * The first `FirebaseFirestoreException` in the cause chain is preferred,
 * so its message is shown instead of the wrapping exception's.
 *
 * Cancellation is re-thrown unless a Firestore exception is in the cause
 * chain; everything else is logged and emitted as `UiState.Error`.
 */
internal suspend fun <T : Any> FlowCollector<UiState<T>>.emitStreamError(
    tag: String,
    e: Throwable,
) {
    // Walks e, then e.cause, and so on until a null cause, keeping the first Firestore exception
    // found.
    val firebase = generateSequence<Throwable>(e) { it.cause }
        .filterIsInstance<FirebaseFirestoreException>()
        .firstOrNull()
    if (firebase == null && e is CancellationException) throw e
    Log.w("DlChatV3", "$tag error", firebase ?: e)
    // Example: a Firestore exception with a null message, wrapped in one that has a message, still
    // yields "Stream error".
    val message = (firebase ?: e).message ?: "Stream error"
    emit(UiState.Error(message))
}
