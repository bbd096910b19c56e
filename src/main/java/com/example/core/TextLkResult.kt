/*
 * Represents an outcome as success carrying data, a coded failure, or a not-configured reason.
 */
package com.example.core

sealed interface TextLkResult<out T> {
    data class Success<T>(val data: T) : TextLkResult<T>
    data class Failure(val code: Int, val message: String) : TextLkResult<Nothing>
    data class NotConfigured(val reason: String) : TextLkResult<Nothing>
}
