/*
 * Exercises CryptoIdentityHelper under Robolectric: direct-peer encryption between identity keys
 * made per user id, a safety number computed from two fingerprints, and passphrase-based backup
 * encryption. Each failed decryption shows up as a null result, not an exception.
 */
package com.example.core

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CryptoIdentityHelperTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun directMessageDecryptsForThePeerOnly() {
        // Three distinct ids give three identity keys, and only their public keys and fingerprints
        // are used below.
        val alice = CryptoIdentityHelper.getOrCreateIdentityKey(context, "alice")
        val bob = CryptoIdentityHelper.getOrCreateIdentityKey(context, "bob")
        val carol = CryptoIdentityHelper.getOrCreateIdentityKey(context, "carol")

        // The sender passes its own id and the recipient's public key. The recipient must then
        // decrypt with the sender's public key and the same chat id.
        val sealed = CryptoIdentityHelper.encryptForDirectPeer(context, "alice", "chat-1", bob.publicKeyBase64, "meet at nine")
        assertNotNull(sealed)
        assertEquals(
            "meet at nine",
            CryptoIdentityHelper.decryptForDirectPeer(context, "bob", "chat-1", alice.publicKeyBase64, sealed!!.ciphertextBase64, sealed.ivBase64)
        )
        // A third identity, or the right pair in another chat, derives a different key.
        assertNull(CryptoIdentityHelper.decryptForDirectPeer(context, "carol", "chat-1", alice.publicKeyBase64, sealed.ciphertextBase64, sealed.ivBase64))
        assertNull(CryptoIdentityHelper.decryptForDirectPeer(context, "bob", "chat-2", alice.publicKeyBase64, sealed.ciphertextBase64, sealed.ivBase64))

        // Both sides see the same safety number.
        assertEquals(
            CryptoIdentityHelper.computeSharedSafetyNumber(alice.fingerprint, bob.fingerprint),
            CryptoIdentityHelper.computeSharedSafetyNumber(bob.fingerprint, alice.fingerprint)
        )
        // Swapping the peer changes the number, so it depends on both fingerprints.
        assertNotEquals(
            CryptoIdentityHelper.computeSharedSafetyNumber(alice.fingerprint, bob.fingerprint),
            CryptoIdentityHelper.computeSharedSafetyNumber(alice.fingerprint, carol.fingerprint)
        )
    }

    @Test
    fun backupOpensWithItsPassphraseOnly() {
        val json = """{"chats":[{"id":"c1","text":"hello"}]}"""
        val envelope = CryptoIdentityHelper.encryptBackupJson(json, "correct horse")
        assertEquals(json, CryptoIdentityHelper.decryptBackupJson(envelope, "correct horse"))
        // A wrong passphrase gives null rather than throwing.
        assertNull(CryptoIdentityHelper.decryptBackupJson(envelope, "wrong horse"))
        // Plain JSON that was never encrypted also gives null.
        assertNull(CryptoIdentityHelper.decryptBackupJson(json, "correct horse"))
    }
}
