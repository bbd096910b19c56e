/*
 * Orders chat rooms newest message first; a missing timestamp counts as 0 and sorts last.
 */
package com.example.data.repository

import com.example.data.model.ChatRoom

class ChatRoomLastMessageDescending : Comparator<ChatRoom> {
    override fun compare(a: ChatRoom, b: ChatRoom): Int =
        compareValues(b.lastMessageAt?.toDate()?.time ?: 0L, a.lastMessageAt?.toDate()?.time ?: 0L)
}
