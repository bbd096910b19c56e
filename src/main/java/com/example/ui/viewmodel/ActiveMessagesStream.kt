/*
 * Builds the message stream for one pair of active room and clear timestamp. Each new pair
 * replaces the stream that the previous call was collecting.
 */
package com.example.ui.viewmodel

import com.example.data.model.ChatRoom
import com.example.data.model.ChatMessage
import com.example.data.model.UiState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

/**
 * Messages of the currently active chat room.
 * When the active room changes, [flatMapLatest] swaps to a fresh stream for
 * the new room and cancels the old one. Combined with [discoverableUsersState].
 * With no active room an empty success state is emitted.
 */
class ActiveMessagesStream(private val viewModel: DlChatViewModel) : suspend (FlowCollector<UiState<List<ChatMessage>>>, Pair<ChatRoom?, Long>) -> Unit {
    override suspend fun invoke(collector: FlowCollector<UiState<List<ChatMessage>>>, roomAndClearedAt: Pair<ChatRoom?, Long>) {
        val room = roomAndClearedAt.first
        // clearedAt is passed to observeMessages unchanged. How it limits the messages is decided
        // there.
        val clearedAt = roomAndClearedAt.second
        val innerFlow: Flow<UiState<List<ChatMessage>>> = if (room == null) {
            flowOf(UiState.Success(emptyList<ChatMessage>()))
        } else {
            // catch wraps only this combined flow, so its exceptions go to the error handler.
            combine(
                viewModel.chatRepository.observeMessages(
                    room.id,
                    clearedAt
                ),
                viewModel.discoverableUsersState,
                ActiveMessagesMapper(room, viewModel)::invoke
            ).catch { e -> MessagesErrorHandler(viewModel)(this, e) }
        }
        // emitAll suspends until innerFlow completes or collection is cancelled. For the null
        // room, that happens right after its single item.
        collector.emitAll(innerFlow)
    }
}
