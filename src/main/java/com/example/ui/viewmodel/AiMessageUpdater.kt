/*
 * Routes streamed text into the assistant entry whose id was fixed at construction.
 */
package com.example.ui.viewmodel

import kotlinx.coroutines.flow.FlowCollector

/** Writes each emitted text into the assistant message with the given id and marks it done. */
internal class AiMessageUpdater(
    private val model: DlChatViewModel,
    private val aiMsgId: String,
) : FlowCollector<String> {

    override suspend fun emit(value: String) {
        // Each value replaces the text outright, and if no entry has the id, the list stays
        // unchanged.
        model._aiMessages.value = model._aiMessages.value.map { msg ->
            if (msg.id == aiMsgId) msg.copy(text = value, streaming = false) else msg
        }
    }
}
