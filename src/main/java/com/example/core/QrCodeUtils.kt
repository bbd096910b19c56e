package com.example.core

import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.util.Base64
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * Token, hashing and QR helpers for dlchat:// links.
 */
object QrCodeUtils {
    /**
     * One instance is reused by every token call.
     */
    private val secureRandom = SecureRandom()

    /**
     * The default of 24 random bytes encodes to exactly 32 URL-safe Base64 characters, with no
     * padding or line breaks, so the token can sit in a query string.
     */
    fun generateSecureToken(byteCount: Int = 24): String {
        val bytes = ByteArray(byteCount)
        secureRandom.nextBytes(bytes)
        return Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
    }

    fun sha256Hex(raw: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(raw.toByteArray(Charsets.UTF_8))
        // Each byte prints as two lowercase hex digits, negative bytes included, giving 64
        // characters in total.
        return digest.joinToString(separator = "") { b -> "%02x".format(b) }
    }

    /**
     * Uri.Builder percent-encodes each query value, and exp is written as a decimal string that
     * parseQrContent reads back with toLongOrNull.
     */
    fun buildPairingUri(
        ownerUid: String,
        sessionId: String,
        rawToken: String,
        nonce: String,
        expiresAtEpochMs: Long
    ): String = Uri.Builder()
        .scheme("dlchat")
        .authority("pair")
        .appendQueryParameter("uid", ownerUid)
        .appendQueryParameter("sid", sessionId)
        .appendQueryParameter("token", rawToken)
        .appendQueryParameter("nonce", nonce)
        .appendQueryParameter("exp", expiresAtEpochMs.toString())
        .build()
        .toString()

    fun buildInviteUri(inviteCode: String, chatId: String? = null): String {
        val builder = Uri.Builder()
            .scheme("dlchat")
            .authority("join")
            .appendQueryParameter("code", inviteCode.trim())
        // A null or blank chatId leaves out cid entirely, and the parser reads that as null.
        if (!chatId.isNullOrBlank()) {
            builder.appendQueryParameter("cid", chatId.trim())
        }
        return builder.build().toString()
    }

    /**
     * The username is encoded as one path segment, so a slash inside it cannot split the path, and
     * the parser reads it back through lastPathSegment.
     */
    fun buildProfileUri(username: String): String =
        "dlchat://u/${Uri.encode(username.trim())}"

    /**
     * Parses custom QR payloads (dlchat://...).
     */
    fun parseQrContent(rawText: String): ParsedDlQrPayload {
        val trimmed = rawText.trim()
        // The prefix check is case-sensitive, while the host match below is lowercased.
        if (!trimmed.startsWith("dlchat://")) {
            return ParsedDlQrPayload.Unknown(trimmed)
        }
        return try {
            val uri = Uri.parse(trimmed)
            when (uri.host?.lowercase()) {
                "pair" -> {
                    val uid = uri.getQueryParameter("uid").orEmpty()
                    val sid = uri.getQueryParameter("sid").orEmpty()
                    val token = uri.getQueryParameter("token").orEmpty()
                    val nonce = uri.getQueryParameter("nonce").orEmpty()
                    val exp = uri.getQueryParameter("exp")?.toLongOrNull() ?: 0L
                    // A missing or blank field, or an expiry that is non-numeric, zero or
                    // negative, yields Unknown rather than a partial payload, and expiry is not
                    // compared with the current time here.
                    if (uid.isBlank() || sid.isBlank() || token.isBlank() || nonce.isBlank() || exp <= 0L) {
                        ParsedDlQrPayload.Unknown(trimmed)
                    } else {
                        ParsedDlQrPayload.PairingQr(
                            ownerUid = uid,
                            sessionId = sid,
                            rawToken = token,
                            nonce = nonce,
                            expiresAtEpochMs = exp
                        )
                    }
                }
                "join" -> {
                    val code = uri.getQueryParameter("code").orEmpty().trim()
                    // A blank cid becomes null, which mirrors the builder.
                    val chatId = uri.getQueryParameter("cid")?.trim()?.takeIf { it.isNotEmpty() }
                    if (code.isBlank()) {
                        ParsedDlQrPayload.Unknown(trimmed)
                    } else {
                        ParsedDlQrPayload.GroupInviteQr(
                            inviteCode = code,
                            chatId = chatId
                        )
                    }
                }
                "u" -> {
                    val username = uri.lastPathSegment.orEmpty().trim()
                    if (username.isBlank()) {
                        ParsedDlQrPayload.Unknown(trimmed)
                    } else {
                        ParsedDlQrPayload.UserProfileQr(username)
                    }
                }
                else -> ParsedDlQrPayload.Unknown(trimmed)
            }
        } catch (_: Exception) {
            // Any parse failure falls back to Unknown, so callers never see an exception.
            ParsedDlQrPayload.Unknown(trimmed)
        }
    }

    fun generateQrBitmap(content: String, sizePx: Int = 512): Bitmap? {
        // Blank content or a non-positive size returns null before encoding.
        if (content.isBlank() || sizePx <= 0) return null
        return try {
            // A one-module margin keeps the quiet zone small, and UTF-8 lets non-ASCII text
            // encode.
            val hints = mapOf(
                EncodeHintType.MARGIN to 1,
                EncodeHintType.CHARACTER_SET to "UTF-8"
            )
            val matrix = QRCodeWriter().encode(
                content,
                BarcodeFormat.QR_CODE,
                sizePx,
                sizePx,
                hints
            )
            // The encoder can return a matrix larger than sizePx when the code needs more modules,
            // so the size is read from the matrix.
            val w = matrix.width
            val h = matrix.height
            val pixels = IntArray(w * h)
            for (y in 0 until h) {
                val offset = y * w
                for (x in 0 until w) {
                    // This is a row-major index, y*w+x, which matches the stride w passed to
                    // setPixels.
                    pixels[offset + x] = if (matrix[x, y]) Color.BLACK else Color.WHITE
                }
            }
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply {
                setPixels(pixels, 0, w, 0, 0, w, h)
            }
        } catch (_: Exception) {
            // Encoding errors, such as content too long for a QR code, return null.
            null
        }
    }
}
