/*
 * State of a value loaded from a stream: still loading, loaded with its data, or failed with a
 * message to show.
 */
package com.example.data.model

sealed class UiState<out T> {
    object Loading : UiState<Nothing>()
    data class Success<out T>(val data: T) : UiState<T>()
    data class Error(val message: String) : UiState<Nothing>()
}
