/*
 * Result types for the text of a scanned QR code, one case per recognized kind, with Unknown
 * keeping the text as scanned.
 */
package com.example.core

sealed interface ParsedDlQrPayload {
    data class UserProfileQr(val username: String) : ParsedDlQrPayload
    data class PairingQr(
        val ownerUid: String,
        val sessionId: String,
        val rawToken: String,
        val nonce: String,
        val expiresAtEpochMs: Long
    ) : ParsedDlQrPayload
    /**
     * chatId may be absent and defaults to null.
     */
    data class GroupInviteQr(
        val inviteCode: String,
        val chatId: String? = null
    ) : ParsedDlQrPayload
    data class Unknown(val rawText: String) : ParsedDlQrPayload
}
