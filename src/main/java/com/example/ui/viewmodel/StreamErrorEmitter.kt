/*
 * Turns a stream failure into a logged warning and a UiState.Error for the collector, unless it is
 * a plain cancellation.
 */
package com.example.ui.viewmodel

import android.util.Log

import com.example.data.model.UiState
import com.google.firebase.firestore.FirebaseFirestoreException

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<UiState<Nothing>>.emitStreamError(tagName: String, model: DlChatViewModel, fallbackResId: Int, e: Throwable) {
    // Prefer a Firestore exception anywhere in the cause chain over the outer throwable
    val firestoreEx = generateSequence(e) { it.cause }.filter(FirestoreExceptionFilter).firstOrNull() as FirebaseFirestoreException?
    if (firestoreEx == null && e is CancellationException) throw e
    val ex = firestoreEx ?: e
    Log.w("DlChatVM", "$tagName stream error", ex)
    // Uses the resource text when the exception has no message.
    emit(UiState.Error(ex.message ?: model.s(fallbackResId)))
}
