/*
 * An identity public key in Base64, with its fingerprint and version.
 */
package com.example.core

data class IdentityKeyMaterial(
    val fingerprint: String,
    val publicKeyBase64: String,
    val keyVersion: Int
)
