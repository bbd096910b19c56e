/*
 * Holds four optional callback strings: code, state, error and error description.
 */
package com.example.core

data class DeathLegionCallbackPayload(
    val code: String?,
    val state: String?,
    val error: String?,
    val errorDescription: String?
)
