package com.example.core

/**
 * Death Legion introspection result.
 *
 * @property active Whether the result is active.
 * @property username Username, empty when not set.
 * @property scope Scope string, empty when not set.
 * @property expiresAtEpochSec Expiry in epoch seconds, 0 when not set.
 */
data class DeathLegionIntrospectionResult(
    val active: Boolean,
    val username: String = "",
    val scope: String = "",
    val expiresAtEpochSec: Long = 0
)
