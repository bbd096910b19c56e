/*
 * Presents a source flow as UiState values by wrapping every item in Success through
 * UiStateEmitter; source errors pass through unchanged.
 */
package com.example.ui.viewmodel

import com.example.data.model.UiState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class UiStateMapFlow<T>(private val source: Flow<T>) : Flow<UiState<T>> {
    override suspend fun collect(collector: FlowCollector<UiState<T>>) = source.collect(UiStateEmitter(collector))
}
