/*
 * Handles failures of the messages flow. It searches the whole cause chain for a Firestore error,
 * logs that error or the original throwable, and emits an error state carrying its message.
 */
package com.example.ui.viewmodel

import android.util.Log
import com.example.R
import com.example.data.model.ChatMessage
import com.example.data.model.UiState
import com.google.firebase.firestore.FirebaseFirestoreException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector

/**
 * Logs a messages stream failure and emits an error state.
 * Cancellations are rethrown unless a Firestore error is in their cause chain.
 */
internal class MessagesErrorHandler(private val model: DlChatViewModel) {

    suspend operator fun invoke(
        flowCollector: FlowCollector<UiState<List<ChatMessage>>>,
        it: Throwable,
    ) {
        val fsErr = generateSequence(it) { t -> t.cause }
            .filterIsInstance<FirebaseFirestoreException>()
            .firstOrNull()
        // A plain cancellation must propagate so the coroutine stops, while one wrapping a
        // Firestore error is reported instead.
        if (fsErr == null && it is CancellationException) throw it
        val toLog = fsErr ?: it
        Log.w("DlChatVM", "Messages stream error", toLog)
        // The fallback string is used only when the logged throwable has no message.
        flowCollector.emit(
            UiState.Error(
                toLog.message ?: model.s(R.string.vm_error_load_messages),
            ),
        )
    }
}
