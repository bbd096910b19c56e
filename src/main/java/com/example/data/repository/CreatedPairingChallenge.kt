/*
 * Groups one pairing challenge's session id, raw token and its hash, nonce, QR URI and
 * epoch-millisecond expiry.
 */
package com.example.data.repository

data class CreatedPairingChallenge(
    val sessionId: String,
    val rawToken: String,
    val tokenHash: String,
    val nonce: String,
    val qrUri: String,
    val expiresAtEpochMs: Long,
)
