/*
 * Checks ChatRoom's unread and title rules, and the fromRaw parsers of ChatType and AppealStatus.
 * The parsers match stored names exactly and fall back to a default otherwise.
 */
package com.example.data.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ModelRulesTest {
    @Test
    fun chatRoomUnreadAndTitleRules() {
        val direct = ChatRoom(
            type = "DIRECT", title = "fallback",
            participantNames = mapOf("me" to "Me", "blank" to " ", "peer" to "Peer"),
            unreadCounts = mapOf("me" to 2L, "peer" to 0L)
        )
        // Only a positive count is unread; a zero count and a missing uid both give false.
        assertTrue(direct.hasUnreadFor("me"))
        assertFalse(direct.hasUnreadFor("peer"))
        assertFalse(direct.hasUnreadFor("stranger"))
        // A direct chat takes its title from the other participant with a non-blank name. With no
        // such participant it uses the stored title, and a group uses its own title.
        assertEquals("Peer", direct.resolveTitle("me"))
        assertEquals("fallback", direct.copy(participantNames = mapOf("me" to "Me")).resolveTitle("me"))
        assertEquals("Team", direct.copy(type = "GROUP", title = "Team").resolveTitle("me"))
    }

    @Test
    fun storedNamesParseExactlyWithTheirFallbacks() {
        assertEquals(ChatType.CHANNEL, ChatType.fromRaw("CHANNEL"))
        // Matching is case-sensitive, so a lowercase name falls back to DIRECT, just as null does.
        assertEquals(ChatType.DIRECT, ChatType.fromRaw("channel"))
        assertEquals(ChatType.DIRECT, ChatType.fromRaw(null))
        assertEquals(AppealStatus.INFO_REQUESTED, AppealStatus.fromRaw("INFO_REQUESTED"))
        // Approved is not an exact stored name, so the SUBMITTED fallback is returned.
        assertEquals(AppealStatus.SUBMITTED, AppealStatus.fromRaw("Approved"))
    }
}
