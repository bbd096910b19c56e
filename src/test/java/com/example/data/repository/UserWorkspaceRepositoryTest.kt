/*
 * Tests UserWorkspaceRepository with phone-signed-in accounts on a shared Firestore. It covers a
 * contact request accepted by its receiver, and profile updates with username normalisation,
 * discoverability and optional fields. Signing in again switches the current user, which decides
 * who sends, reads and answers a request.
 */
package com.example.data.repository

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UserWorkspaceRepositoryTest {
    private val people = PhoneTestAccounts(ApplicationProvider.getApplicationContext())
    private val workspace = UserWorkspaceRepository(people.db, people.auth)

    @Test
    fun acceptedContactRequestMakesTheSenderAContactOfTheReceiver() = runBlocking {
        val bobPhone = people.newPhone()
        val bob = people.signIn(bobPhone)
        // Alice signs in last, so she is the current user sending the request.
        val alice = people.signIn(people.newPhone())
        // A request to oneself fails.
        assertTrue(workspace.sendContactRequest(alice, alice).isFailure)
        workspace.sendContactRequest(alice, bob, "Hi Bob").getOrThrow()

        // Signing in with Bob's phone again makes him the current user on his existing account.
        people.signIn(bobPhone)
        val request = workspace.observeContactRequests(bob.userId).first().single()
        assertEquals(alice.userId, request.senderId)
        assertEquals("PENDING", request.status)
        // Acceptance adds Alice to Bob's contacts only. Alice's contacts stay empty, and from her
        // side the request reads ACCEPTED.
        workspace.respondContactRequest(request, accept = true).getOrThrow()

        val contact = workspace.observeContacts(bob.userId).first().single()
        assertEquals(alice.userId, contact.contactUid)
        assertEquals(alice.username, contact.username)
        assertEquals("ACCEPTED", workspace.observeContactRequests(alice.userId).first().single().status)
        assertTrue(workspace.observeContacts(alice.userId).first().isEmpty())
    }

    @Test
    fun profileUpdateAndDiscoverability() = runBlocking {
        val me = people.signIn(people.newPhone())
        // " Neo.One " is trimmed and lowercased, with the dot turned into an underscore, giving
        // neo_one. Setting discoverable to false keeps the profile out of the user directory.
        workspace.updateProfile(
            username = " Neo.One ", displayName = "Neo", bio = "hi", avatarColor = "#FF0000", photoDataBase64 = null,
            onlineStatus = "AWAY", showLastSeen = false, showOnline = true, readReceipts = true, discoverable = false
        ).getOrThrow()
        val profile = workspace.observeMyProfile(me.userId).first()!!
        assertEquals("neo_one", profile.username)
        assertEquals("Neo", profile.displayName)
        assertTrue(workspace.observeDiscoverableUsers().first().none { it.userId == me.userId })
        // The two-letter username al is rejected.
        assertTrue(workspace.updateProfile("al", "Neo", "", "#FF0000", null, "ONLINE", true, true, true, true).isFailure)

        // An update that leaves out the two-factor flag and photo visibility keeps the stored choices.
        workspace.updateProfile("neo", "Neo", "", "#FF0000", null, "ONLINE", true, true, true, false, true, "CONTACTS").getOrThrow()
        // This call drops the two trailing arguments through which the previous call set
        // two-factor on and photo visibility to CONTACTS.
        workspace.updateProfile("neo", "Neo", "new bio", "#FF0000", null, "ONLINE", true, true, true, false).getOrThrow()
        with(workspace.observeMyProfile(me.userId).first()!!) {
            assertTrue(twoFactorEnabled)
            assertEquals("CONTACTS", profilePhotoVisibility)
        }
    }
}
