/*
 * Tests LinkedDevicesRepository on its own Firestore with a phone-signed-in account, covering QR
 * pairing and chat drafts. In the pairing test, a wrong token fails with SecurityException. The
 * right token registers one device, which UserWorkspaceRepository can see, and consumes the
 * session. A repeated confirmation fails with IllegalStateException and leaves the device count at
 * one.
 */
package com.example.data.repository

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LinkedDevicesRepositoryTest {
    private val people = PhoneTestAccounts(ApplicationProvider.getApplicationContext())
    private val devices = LinkedDevicesRepository(people.db, people.auth)

    @Test
    fun confirmedPairingRegistersTheDeviceOnceOnly() = runBlocking {
        val uid = people.signIn(people.newPhone()).userId
        val challenge = devices.createPairingChallenge("Work laptop", "DESKTOP", "Linux", "Firefox").getOrThrow()
        assertTrue(challenge.qrUri.startsWith("dlchat://pair?"))
        assertTrue(devices.confirmPairingAndRegisterDevice(challenge.sessionId, "forged-token").exceptionOrNull() is SecurityException)

        // Confirming returns the new device id, which must match the device record stored for the
        // same uid.
        val deviceId = devices.confirmPairingAndRegisterDevice(challenge.sessionId, challenge.rawToken).getOrThrow()
        val device = UserWorkspaceRepository(people.db, people.auth).observeDevices(uid).first().single()
        assertEquals(deviceId, device.id)
        assertEquals("Work laptop", device.deviceName)
        assertFalse(device.revoked)
        // After success the session reads CONSUMED and a NEW_DEVICE notification exists.
        assertEquals("CONSUMED", devices.observePairingSessions(uid).first().single().status)
        assertEquals("NEW_DEVICE", devices.observeDeviceNotifications(uid).first().single().category)

        val again = devices.confirmPairingAndRegisterDevice(challenge.sessionId, challenge.rawToken)
        assertTrue(again.exceptionOrNull() is IllegalStateException)
        assertEquals(1, UserWorkspaceRepository(people.db, people.auth).observeDevices(uid).first().size)
    }

    @Test
    fun savedDraftComesBackAndAClearedOneGoes() = runBlocking {
        val uid = people.signIn(people.newPhone()).userId
        devices.saveChatDraft("chat-1", "Half a thought", replyToId = "m9").getOrThrow()
        val draft = devices.observeChatDrafts(uid).first().single()
        assertEquals("chat-1", draft.chatId)
        assertEquals("Half a thought", draft.draftText)
        assertEquals("m9", draft.replyToId)
        // Saving blank text deletes the draft instead of storing whitespace.
        devices.saveChatDraft("chat-1", "  ").getOrThrow()
        assertTrue(devices.observeChatDrafts(uid).first().isEmpty())
    }
}
