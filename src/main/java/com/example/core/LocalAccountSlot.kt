/*
 * One account remembered on this device, as listed by MultiAccountManager.
 */
package com.example.core

data class LocalAccountSlot(
    val uid: String,
    val email: String,
    val displayName: String,
    val username: String,
    val lastUsedEpochMs: Long
)
