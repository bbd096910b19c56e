/*
 * Carries a picked file's display name, MIME type and size in bytes.
 */
package com.example.core

data class PickedFileMetadata(
    val displayName: String,
    val mimeType: String,
    val sizeBytes: Long
)
