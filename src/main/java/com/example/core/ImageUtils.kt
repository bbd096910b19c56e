/*
 * Turns picked images into the inline Base64 JPEG text stored in Firestore documents (messages,
 * stories, avatars) and decodes that text back into bitmaps for display.
 */
package com.example.core

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import java.io.ByteArrayOutputStream

object ImageUtils {
    private const val DEFAULT_MAX_DIMENSION = 1280
    private const val JPEG_QUALITY = 80

    /** Largest Base64 text stored inline; a Firestore document holds at most about 1 MB. */
    const val MAX_INLINE_BASE64_CHARS = 700_000

    /**
     * Scales the image so its longer side is at most maxDim pixels and encodes it as JPEG Base64.
     * Returns null when the image cannot be read or is still too large to store inline.
     */
    fun compressUriToBase64(context: Context, uri: Uri, maxDim: Int = DEFAULT_MAX_DIMENSION): String? {
        return try {
            val resolver = context.contentResolver
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // Decoding bounds only returns no bitmap; the size lands in bounds.
            val stream = resolver.openInputStream(uri) ?: return null
            stream.use { BitmapFactory.decodeStream(it, null, bounds) }
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
            var sampleSize = 1
            while (bounds.outWidth / (sampleSize * 2) >= maxDim || bounds.outHeight / (sampleSize * 2) >= maxDim) {
                sampleSize *= 2
            }
            val decoded = resolver.openInputStream(uri)?.use {
                BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sampleSize })
            } ?: return null
            val longer = maxOf(decoded.width, decoded.height)
            val scaled = if (longer > maxDim) {
                val ratio = maxDim.toFloat() / longer
                Bitmap.createScaledBitmap(
                    decoded,
                    (decoded.width * ratio).toInt().coerceAtLeast(1),
                    (decoded.height * ratio).toInt().coerceAtLeast(1),
                    true
                )
            } else {
                decoded
            }
            val out = ByteArrayOutputStream()
            scaled.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)
            val encoded = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
            encoded.takeIf { it.length <= MAX_INLINE_BASE64_CHARS }
        } catch (_: Exception) {
            null
        }
    }

    /** Null or blank text, and text that is not an image, give null. */
    fun decodeBase64Bitmap(base64: String?): Bitmap? {
        if (base64.isNullOrBlank()) return null
        return try {
            val bytes = Base64.decode(base64.substringAfter("base64,"), Base64.DEFAULT)
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        } catch (_: Exception) {
            null
        }
    }
}
