/*
 * Wraps each value passed to emit in UiState.Success before forwarding it to the downstream
 * collector.
 */
package com.example.ui.viewmodel

import com.example.data.model.UiState

import kotlinx.coroutines.flow.FlowCollector

class UiStateEmitter<T>(private val collector: FlowCollector<UiState<T>>) : FlowCollector<T> {
    override suspend fun emit(value: T) = collector.emit(UiState.Success(value))
}
