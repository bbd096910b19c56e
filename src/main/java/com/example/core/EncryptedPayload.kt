/*
 * Pairs a ciphertext with its IV, both carried as Base64 text.
 */
package com.example.core

data class EncryptedPayload(
    val ciphertextBase64: String,
    val ivBase64: String
)
