/*
 * Checks that GroupForumRepository and ChatRepository, sharing one Firestore instance and auth
 * from PhoneTestAccounts, see each other's writes. A group is created, a topic is added and posted
 * into through the chat side, and an event is scheduled and its RSVP toggled.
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
class GroupForumRepositoryTest {
    private val people = PhoneTestAccounts(ApplicationProvider.getApplicationContext())
    private val chats = ChatRepository(people.db, people.auth)
    private val forum = GroupForumRepository(people.db, people.auth)

    @Test
    fun createdTopicAndEventAreObserved() = runBlocking {
        val alice = people.signIn(people.newPhone())
        val groupId = chats.createGroupOrChannel(alice, "GROUP", "Trail crew", "", emptyList(), false, null, false).getOrThrow()
        val group = chats.observeMyChats(alice.userId).first().single()

        // Creating a topic turns topics on for the group, as observeMyChats shows below.
        val topicId = forum.createTopic(group, "Routes", "🗺").getOrThrow()
        // A title made only of spaces is rejected.
        assertTrue(forum.createTopic(group, "   ").isFailure)
        // folderId carries the topic id, so the message counts towards that topic and is read back
        // with it as topicId.
        chats.sendMessage(group, "Alice", text = "North ridge?", folderId = topicId).getOrThrow()
        val topic = forum.observeTopics(groupId).first().single()
        assertEquals("Routes", topic.title)
        assertEquals("🗺", topic.iconEmoji)
        assertEquals(1, topic.messageCount)
        assertTrue(chats.observeMyChats(alice.userId).first().single().topicsEnabled)
        assertEquals(topicId, chats.observeMessages(groupId, 10).first().single().topicId)

        // One hour ahead: 3,600,000 ms.
        val startsAt = System.currentTimeMillis() + 3_600_000
        forum.createGroupEvent(groupId, "Sunrise hike", "Bring water", startsAt).getOrThrow()
        val event = forum.observeGroupEvents(groupId).first().single()
        assertEquals("Sunrise hike", event.title)
        assertEquals(startsAt, event.startsAtEpochMs)
        assertEquals(listOf(alice.userId), event.rsvpUids)
        // The creator starts in rsvpUids, so one toggle takes them out and leaves the list empty.
        forum.toggleEventRsvp(groupId, event.id).getOrThrow()
        assertTrue(forum.observeGroupEvents(groupId).first().single().rsvpUids.isEmpty())
    }
}
