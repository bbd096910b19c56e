/*
 * Manages per-user P-256 identity keys kept in private SharedPreferences and uses them for
 * end-to-end chat encryption and passphrase-protected backups. Identity material is created lazily
 * or rotated through generateAndPersistKeyMaterial, which stores Base64 key encodings, a
 * fingerprint and a version under keys suffixed with the uid. Direct-peer encryption reloads the
 * stored private key and runs ECDH with the peer's public key. It then stretches the shared secret
 * through hkdfSha256, bound to the chat id, and seals the text with AES-GCM. Backups instead
 * derive the AES key from a passphrase with PBKDF2 and wrap the result in a JSON envelope.
 */
package com.example.core

import android.content.Context
import android.util.Base64
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

object CryptoIdentityHelper {
    private const val PREFS_NAME = "dl_chat_crypto_identity"
    private const val KEY_PUB_B64 = "identity_pub_b64"
    private const val KEY_PRIV_B64 = "identity_priv_b64"
    private const val KEY_FINGERPRINT = "identity_fingerprint"
    private const val KEY_VERSION = "identity_key_version"
    /**
     * GCM uses a 12-byte IV and a 128-bit tag, and decryption must use the same tag length.
     */
    private const val GCM_IV_BYTES = 12
    private const val GCM_TAG_BITS = 128

    private val secureRandom = SecureRandom()

    fun getOrCreateFingerprint(context: Context, uid: String): String {
        return getOrCreateIdentityKey(context, uid).fingerprint
    }

    /**
     * ECDH/P-256 keypair lifecycle for chat E2EE.
     * If no key exists, we lazily generate and persist one per uid.
     */
    fun getOrCreateIdentityKey(context: Context, uid: String): IdentityKeyMaterial {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Every preference key gets "_" plus the uid appended, so each uid has its own independent
        // key slot.
        val existingFingerprint = prefs.getString(KEY_FINGERPRINT + "_" + uid, null)
        val existingPub = prefs.getString(KEY_PUB_B64 + "_" + uid, null)
        val existingPriv = prefs.getString(KEY_PRIV_B64 + "_" + uid, null)
        val existingVersion = prefs.getInt(KEY_VERSION + "_" + uid, 1)
        
        // All three strings must be non-blank to reuse stored material; if any is missing, a fresh
        // pair is generated at version 1 and all four entries are rewritten.
        if (!existingFingerprint.isNullOrBlank() && !existingPub.isNullOrBlank() && !existingPriv.isNullOrBlank()) {
            return IdentityKeyMaterial(existingFingerprint, existingPub, existingVersion.coerceAtLeast(1))
        }
        
        return generateAndPersistKeyMaterial(context, uid, 1)
    }

    fun rotateIdentityKey(context: Context, uid: String): IdentityKeyMaterial {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // With no stored version the default 1 is read, so the first rotation produces version 2.
        // The new pair replaces the old private key, so later direct-peer calls use only the new
        // one.
        val nextVersion = prefs.getInt(KEY_VERSION + "_" + uid, 1) + 1
        return generateAndPersistKeyMaterial(context, uid, nextVersion)
    }

    private fun slotKeys(uid: String) = listOf(KEY_PUB_B64, KEY_PRIV_B64, KEY_FINGERPRINT, KEY_VERSION).map { it + "_" + uid }

    /** This uid's stored key entries, for [restoreKeySlot] to put back after an unpublished rotation. */
    fun storedKeySlot(context: Context, uid: String): Map<String, Any?> =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).all.filterKeys { it in slotKeys(uid) }

    fun restoreKeySlot(context: Context, uid: String, slot: Map<String, Any?>) {
        val editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
        slotKeys(uid).forEach { editor.remove(it) }
        slot.forEach { (key, value) -> if (value is Int) editor.putInt(key, value) else editor.putString(key, value as String) }
        editor.apply()
    }

    private fun generateAndPersistKeyMaterial(context: Context, uid: String, version: Int): IdentityKeyMaterial {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        try {
            val keyPair = generateEcKeyPair()
            val publicEncoded = keyPair.public.encoded
            val privEncoded = keyPair.private.encoded
            val publicB64 = Base64.encodeToString(publicEncoded, Base64.NO_WRAP)
            val privB64 = Base64.encodeToString(privEncoded, Base64.NO_WRAP)
            val fingerprint = formatFingerprint(publicEncoded)
            
            // apply() writes to disk asynchronously, but in-memory reads of these preferences see
            // the new values at once.
            prefs.edit()
                .putString(KEY_PUB_B64 + "_" + uid, publicB64)
                .putString(KEY_PRIV_B64 + "_" + uid, privB64)
                .putString(KEY_FINGERPRINT + "_" + uid, fingerprint)
                .putInt(KEY_VERSION + "_" + uid, version)
                .apply()
            return IdentityKeyMaterial(fingerprint, publicB64, version)
        } catch (_: Exception) {
            // Fall back to deterministic uid-derived identity material when
            // key generation or persistence fails.
            val fallback = uid.toByteArray(Charsets.UTF_8)
            // Nothing is stored on this path and the returned public key is empty; when no pair is
            // stored, the next getOrCreateIdentityKey call attempts generation again.
            val fingerprint = formatFingerprint(fallback)
            return IdentityKeyMaterial(fingerprint, "", version)
        }
    }

    /**
     * secp256r1 is the P-256 curve; its public key encodes as X.509 and its private key as PKCS#8,
     * the same formats the direct-peer methods parse back.
     */
    fun generateEcKeyPair(): KeyPair {
        val keyGen = KeyPairGenerator.getInstance("EC")
        keyGen.initialize(ECGenParameterSpec("secp256r1"))
        return keyGen.generateKeyPair()
    }

    fun formatFingerprint(publicKeyBytes: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(publicKeyBytes)
        // Only the first 8 digest bytes are kept, giving 16 uppercase hex digits in four
        // hyphen-joined groups of four, a 19-character string.
        return digest.take(8).joinToString("") { "%02X".format(it) }.chunked(4).joinToString("-")
    }

    fun computeSharedSafetyNumber(myFingerprint: String, peerFingerprint: String): String {
        // Sorting before joining makes the result identical on both sides, whichever fingerprint
        // is passed as mine.
        val sorted = listOf(myFingerprint, peerFingerprint).sorted().joinToString(":")
        val digest = MessageDigest.getInstance("SHA-256").digest(sorted.toByteArray(Charsets.UTF_8))
        // Each of the first 12 bytes is read as 0..255 and reduced mod 100 to two digits, e.g.
        // byte 0xFF gives 255 and then "55". The 24 digits form six space-separated groups of
        // four.
        return digest.take(12).joinToString("") { "%02d".format((it.toInt() and 0xFF) % 100) }.chunked(4).joinToString(" ")
    }

    fun deriveSharedAesKey(
        myPrivateKey: PrivateKey,
        peerPublicKey: PublicKey,
        contextInfo: String
    ): ByteArray {
        val keyAgreement = KeyAgreement.getInstance("ECDH")
        keyAgreement.init(myPrivateKey)
        keyAgreement.doPhase(peerPublicKey, true)
        // Both parties reach the same ECDH secret from their own private key and the other's
        // public key. The fixed salt and contextInfo then give a 32-byte key that differs per chat
        // id for the same pair.
        val shared = keyAgreement.generateSecret()
        
        // One-step KDF (HKDF-like) using HMAC-SHA256
        return hkdfSha256(
            ikm = shared,
            salt = "dl-chat-e2ee-v2".toByteArray(Charsets.UTF_8),
            info = contextInfo.toByteArray(Charsets.UTF_8),
            outputLen = 32
        )
    }

    private fun hkdfSha256(ikm: ByteArray, salt: ByteArray, info: ByteArray, outputLen: Int): ByteArray {
        val prkMac = Mac.getInstance("HmacSHA256")
        prkMac.init(SecretKeySpec(salt, "HmacSHA256"))
        // Extract step: an HMAC keyed with the salt over the raw secret gives the pseudorandom
        // key.
        val prk = prkMac.doFinal(ikm)
        
        val t1Mac = Mac.getInstance("HmacSHA256")
        t1Mac.init(SecretKeySpec(prk, "HmacSHA256"))
        t1Mac.update(info)
        // The expand step computes only the single 32-byte block HMAC(prk, info || 0x01), which
        // copyOf then cuts to outputLen.
        t1Mac.update(0x01.toByte())
        val t1 = t1Mac.doFinal()
        
        return t1.copyOf(outputLen)
    }

    fun encryptAesGcm(
        plaintext: String,
        aesKeyBytes: ByteArray
    ): EncryptedPayload {
        // A fresh random IV is drawn on every call and returned beside the ciphertext, because
        // decryption needs it.
        val iv = ByteArray(GCM_IV_BYTES).also { secureRandom.nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.ENCRYPT_MODE,
            SecretKeySpec(aesKeyBytes, "AES"),
            GCMParameterSpec(GCM_TAG_BITS, iv)
        )
        // Java's GCM appends the 16-byte tag, so the ciphertext is the UTF-8 length plus 16 bytes.
        val ciphertext = cipher.doFinal(plaintext.toByteArray(Charsets.UTF_8))
        return EncryptedPayload(
            ciphertextBase64 = Base64.encodeToString(ciphertext, Base64.NO_WRAP),
            ivBase64 = Base64.encodeToString(iv, Base64.NO_WRAP)
        )
    }

    fun decryptAesGcm(
        ciphertextBase64: String,
        ivBase64: String,
        aesKeyBytes: ByteArray
    ): String? {
        // Any failure, including a tag mismatch from a wrong key or altered data, collapses to
        // null.
        return try {
            val ciphertext = Base64.decode(ciphertextBase64, Base64.NO_WRAP)
            val iv = Base64.decode(ivBase64, Base64.NO_WRAP)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(
                Cipher.DECRYPT_MODE,
                SecretKeySpec(aesKeyBytes, "AES"),
                GCMParameterSpec(GCM_TAG_BITS, iv)
            )
            String(cipher.doFinal(ciphertext), Charsets.UTF_8)
        } catch (_: Exception) {
            null
        }
    }

    fun encryptForDirectPeer(
        context: Context,
        myUid: String,
        chatId: String,
        peerPublicKeyBase64: String?,
        plaintext: String
    ): EncryptedPayload? {
        // Returns null when the peer key is missing, no private key is stored for myUid, or any
        // parse or cipher step throws.
        if (peerPublicKeyBase64.isNullOrBlank()) return null
        
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val privB64 = prefs.getString(KEY_PRIV_B64 + "_" + myUid, null) ?: return null
        
        return try {
            val keyFactory = KeyFactory.getInstance("EC")
            val privKey = keyFactory.generatePrivate(
                PKCS8EncodedKeySpec(Base64.decode(privB64, Base64.NO_WRAP))
            )
            val peerKey = keyFactory.generatePublic(
                X509EncodedKeySpec(Base64.decode(peerPublicKeyBase64, Base64.NO_WRAP))
            )
            // The "chat:$chatId" info must match decryptForDirectPeer's exactly, or the derived
            // keys differ and decryption fails.
            val aes = deriveSharedAesKey(privKey, peerKey, "chat:$chatId")
            encryptAesGcm(plaintext, aes)
        } catch (_: Exception) {
            null
        }
    }

    fun decryptForDirectPeer(
        context: Context,
        myUid: String,
        chatId: String,
        peerPublicKeyBase64: String?,
        ciphertextBase64: String?,
        ivBase64: String?
    ): String? {
        // Any blank input short-circuits to null before preferences are read.
        if (peerPublicKeyBase64.isNullOrBlank() || ciphertextBase64.isNullOrBlank() || ivBase64.isNullOrBlank()) return null
        
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val privB64 = prefs.getString(KEY_PRIV_B64 + "_" + myUid, null) ?: return null
        
        return try {
            val keyFactory = KeyFactory.getInstance("EC")
            val privKey = keyFactory.generatePrivate(
                PKCS8EncodedKeySpec(Base64.decode(privB64, Base64.NO_WRAP))
            )
            val peerKey = keyFactory.generatePublic(
                X509EncodedKeySpec(Base64.decode(peerPublicKeyBase64, Base64.NO_WRAP))
            )
            val aes = deriveSharedAesKey(privKey, peerKey, "chat:$chatId")
            decryptAesGcm(ciphertextBase64, ivBase64, aes)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Passphrase-based backup encryption (PBKDF2 -> AES-256-GCM).
     */
    fun encryptBackupJson(plainJson: String, passphrase: String): String {
        // Short passphrases raise an exception here, while the decrypt side reports every failure
        // as null.
        if (passphrase.length < 6) {
            throw IllegalArgumentException("Backup passphrase must be at least 6 characters.")
        }
        val salt = ByteArray(16).also { secureRandom.nextBytes(it) }
        // PBKDF2 runs 65,536 iterations to a 256-bit output, so the key is 32 bytes and AES-256 is
        // used; decryptBackupJson must repeat both numbers.
        val spec = PBEKeySpec(passphrase.toCharArray(), salt, 65_536, 256)
        val key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        val payload = encryptAesGcm(plainJson, key)
        // The salt is stored next to the IV and ciphertext, so the key can be re-derived from the
        // passphrase alone.
        val envelope = JSONObject().apply {
            put("format", "DL_CHAT_BACKUP_V2")
            put("alg", "PBKDF2WithHmacSHA256+AES-256-GCM")
            put("salt", Base64.encodeToString(salt, Base64.NO_WRAP))
            put("iv", payload.ivBase64)
            put("ciphertext", payload.ciphertextBase64)
        }
        return envelope.toString(2)
    }

    fun decryptBackupJson(encryptedEnvelope: String, passphrase: String): String? {
        return try {
            val root = JSONObject(encryptedEnvelope)
            // Envelopes lacking this exact format tag are rejected before any key derivation.
            if (root.optString("format") != "DL_CHAT_BACKUP_V2") return null
            val salt = Base64.decode(root.getString("salt"), Base64.NO_WRAP)
            val iv = root.getString("iv")
            val ciphertext = root.getString("ciphertext")
            val spec = PBEKeySpec(passphrase.toCharArray(), salt, 65_536, 256)
            val key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
            // A wrong passphrase yields a different key, so GCM authentication fails and null is
            // returned, the same as for a malformed envelope.
            decryptAesGcm(ciphertext, iv, key)
        } catch (_: Exception) {
            null
        }
    }
}
