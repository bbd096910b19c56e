/*
 * Result of a backend call: data, not configured with reason, or failure code.
 */
package com.example.core

sealed interface BackendGatewayResult<out T> {
    data class Success<T>(val data: T) : BackendGatewayResult<T>
    data class NotConfigured(val reason: String) : BackendGatewayResult<Nothing>
    data class Failure(val code: Int, val message: String) : BackendGatewayResult<Nothing>
}
