/*
 * Runs ChatRepository against the Firestore and auth held by PhoneTestAccounts, with several
 * accounts signed in by phone. people.signIn both creates an account and makes it the acting user,
 * so the last account signed in acts next. A later signIn with a saved phone switches the session
 * back to that account. The tests cover encrypted direct chats via CryptoIdentityHelper, group
 * membership and admin rights, poll and quiz votes, and export as text or JSON.
 */
package com.example.data.repository

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.core.CryptoIdentityHelper
import com.example.data.model.ChatMessage
import com.google.firebase.Timestamp
import java.util.Date
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatRepositoryTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val people = PhoneTestAccounts(context)
    private val chats = ChatRepository(people.db, people.auth)

    @Test
    fun directMessageReachesThePeerAndDecryptsOnlyForTheTwoMembers() = runBlocking {
        // bob's phone is kept so his session can be restored later. alice signs in last and so
        // acts first.
        val bobPhone = people.newPhone()
        val bob = people.signIn(bobPhone)
        val eve = people.signIn(people.newPhone())
        val alice = people.signIn(people.newPhone())

        val chatId = chats.createOrOpenDirectChat(alice, bob).getOrThrow()
        // Opening the same pair again returns the existing chat id instead of creating another
        // chat.
        assertEquals(chatId, chats.createOrOpenDirectChat(alice, bob).getOrThrow())
        val chat = chats.observeMyChats(alice.userId).first().single()
        assertTrue(chat.e2eeEnabled)
        // Encrypts with alice's key material and bob's public key. The repository receives only
        // ciphertext, iv and placeholder text.
        val sealed = CryptoIdentityHelper.encryptForDirectPeer(context, alice.userId, chatId, bob.publicKeyBase64, "Meet at noon")!!
        chats.sendMessage(
            chat, senderName = "Alice", text = "[Encrypted message]", isEncrypted = true,
            ciphertextBase64 = sealed.ciphertextBase64, ivBase64 = sealed.ivBase64, senderKeyVersion = alice.keyVersion
        ).getOrThrow()

        people.signIn(bobPhone)
        // Read as bob, the visible text is only the placeholder.
        val received = chats.observeMessages(chatId, 100).first().single()
        assertTrue(received.encrypted)
        assertEquals("[Encrypted message]", received.text)
        // bob's key material with alice's public key recovers the text, while eve's gives null.
        assertEquals("Meet at noon", CryptoIdentityHelper.decryptForDirectPeer(context, bob.userId, chatId, alice.publicKeyBase64, received.ciphertextBase64, received.ivBase64))
        assertNull(CryptoIdentityHelper.decryptForDirectPeer(context, eve.userId, chatId, alice.publicKeyBase64, received.ciphertextBase64, received.ivBase64))
        val bobsView = chats.observeMyChats(bob.userId).first().single()
        // The send raised bob's unread count to 1 and set the chat preview to the placeholder, not
        // the plaintext.
        assertEquals(1L, bobsView.unreadCounts[bob.userId])
        assertEquals("[Encrypted message]", bobsView.lastMessageText)
        // Marking the conversation read resets bob's count to 0 and adds him to the message's
        // readBy.
        chats.markConversationRead(bobsView, listOf(received)).getOrThrow()
        assertEquals(0L, chats.observeMyChats(bob.userId).first().single().unreadCounts[bob.userId])
        assertTrue(bob.userId in chats.observeMessages(chatId, 100).first().single().readBy)
        // eve is not a member, so her chat list is empty.
        assertTrue(chats.observeMyChats(eve.userId).first().isEmpty())
    }

    @Test
    fun groupListsItsMembersAndARemovedMemberNoLongerSeesIt() = runBlocking {
        val bobPhone = people.newPhone()
        val bob = people.signIn(bobPhone)
        val carol = people.signIn(people.newPhone())
        val alicePhone = people.newPhone()
        val alice = people.signIn(alicePhone)

        // alice, the signed-in creator, becomes the only admin, and bob and carol are added as
        // members.
        val groupId = chats.createGroupOrChannel(alice, "GROUP", "Trail crew", "Weekend hikes", listOf(bob, carol), false, null, false).getOrThrow()
        val group = chats.observeMyChats(alice.userId).first().single()
        assertEquals(groupId, group.id)
        assertEquals(setOf(alice.userId, bob.userId, carol.userId), group.memberUids.toSet())
        assertEquals(listOf(alice.userId), group.adminUids)
        assertEquals(groupId, chats.observeMyChats(carol.userId).first().single().id)

        people.signIn(bobPhone)
        // bob is not an admin, so his attempt to remove another member fails with
        // SecurityException.
        assertTrue(chats.updateChatMetadata(group, removeMemberUid = carol.userId).exceptionOrNull() is SecurityException)
        people.signIn(alicePhone)
        // As admin, alice removes bob. He then sees no chats, and carol's member list no longer
        // includes him.
        chats.updateChatMetadata(group, removeMemberUid = bob.userId).getOrThrow()
        assertTrue(chats.observeMyChats(bob.userId).first().isEmpty())
        assertEquals(setOf(alice.userId, carol.userId), chats.observeMyChats(carol.userId).first().single().memberUids.toSet())
        people.signIn(bobPhone)
        // A removed member can no longer send to the group.
        assertTrue(chats.sendMessage(group, senderName = "Bob", text = "still here?").exceptionOrNull() is SecurityException)
    }

    @Test
    fun pollVoteCountsOncePerUser() = runBlocking {
        val bobPhone = people.newPhone()
        val bob = people.signIn(bobPhone)
        val alicePhone = people.newPhone()
        val alice = people.signIn(alicePhone)
        chats.createGroupOrChannel(alice, "GROUP", "Lunch", "", listOf(bob), false, null, false).getOrThrow()
        val group = chats.observeMyChats(alice.userId).first().single()
        // The third argument is the message type. The QUIZ message also sets quizCorrectIndex to
        // 1.
        chats.sendMessage(group, "Alice", "POLL", "Where?", pollQuestion = "Where?", pollOptions = listOf("Rice", "Noodles")).getOrThrow()
        chats.sendMessage(group, "Alice", "QUIZ", "2+2?", pollQuestion = "2+2?", pollOptions = listOf("3", "4"), quizCorrectIndex = 1).getOrThrow()
        val (poll, quiz) = chats.observeMessages(group.id, 100).first().let { list -> list.single { it.type == "POLL" } to list.single { it.type == "QUIZ" } }

        // Votes are stored per user as the option index in string form.
        chats.votePoll(group.id, poll, 1).getOrThrow()
        people.signIn(bobPhone)
        chats.votePoll(group.id, poll, 0).getOrThrow()
        // bob's second poll vote replaces his first, so each user is counted once.
        chats.votePoll(group.id, poll, 1).getOrThrow()
        // Index 5 is out of range for two options.
        assertTrue(chats.votePoll(group.id, poll, 5).isFailure)
        chats.votePoll(group.id, quiz, 0).getOrThrow()
        // A quiz vote can't be changed once cast.
        assertTrue(chats.votePoll(group.id, quiz, 1).isFailure)

        val stored = chats.observeMessages(group.id, 100).first()
        // Both voters end up on option 1.
        assertEquals(mapOf(alice.userId to "1", bob.userId to "1"), stored.single { it.type == "POLL" }.pollVotes)
        assertEquals(mapOf(bob.userId to "0"), stored.single { it.type == "QUIZ" }.pollVotes)
    }

    @Test
    fun exportFormatsPlainTextAndJson() {
        // A message created at epoch zero, a deleted message, and a poll with no timestamp cover
        // the export's special cases.
        val messages = listOf(
            ChatMessage(id = "m1", senderName = "Ana", text = "Hi all", createdAt = Timestamp(Date(0))),
            ChatMessage(id = "m2", senderName = "Ben", text = "oops", deletedForEveryone = true),
            ChatMessage(id = "m3", senderName = "Ana", type = "POLL", text = "Lunch?", pollOptions = listOf("Rice", "Noodles"))
        )
        val lines = chats.formatChatExport("Trail crew", messages, "TXT").lines()
        assertEquals("Trail crew", lines[0])
        // The timestamp is checked by shape only, because its formatted value depends on the local
        // time zone.
        assertTrue(lines[1], lines[1].matches(Regex("""\[\d{4}-\d\d-\d\d \d\d:\d\d] Ana: Hi all""")))
        // A missing createdAt shows as --, and deleted text is replaced with (deleted).
        assertEquals("[--] Ben: (deleted)", lines[2])
        // Poll options are appended after the text, joined by |.
        assertEquals("[--] Ana: Lunch? [Rice | Noodles]", lines[3])

        val json = JSONObject(chats.formatChatExport("Trail crew", messages, "JSON"))
        assertEquals("Trail crew", json.getString("title"))
        assertEquals(3, json.getInt("messageCount"))
        val items = json.getJSONArray("messages")
        assertEquals("Hi all", items.getJSONObject(0).getString("text"))
        assertEquals(0L, items.getJSONObject(0).getLong("createdAtEpochMs"))
        // The JSON export blanks the deleted text and adds a deleted flag.
        assertEquals("", items.getJSONObject(1).getString("text"))
        assertTrue(items.getJSONObject(1).getBoolean("deleted"))
        assertEquals("Noodles", items.getJSONObject(2).getJSONArray("pollOptions").getString(1))
    }
}
