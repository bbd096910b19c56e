/*
 * Wraps each upstream value in a success state; upstream errors and completion pass through
 * unchanged.
 */
package com.example.ui.viewmodel

import com.example.data.model.UiState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Maps every emitted value to `UiState.Success(value)`.
 */
internal fun <T : Any> Flow<T>.toStateMapFlow(): Flow<UiState<T>> {
    return map { UiState.Success(it) }
}
