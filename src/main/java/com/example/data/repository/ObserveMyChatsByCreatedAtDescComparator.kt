/*
 * Orders chats by createdAt descending by swapping operands: c1 at 100 and c2 at 200 compare 200
 * with 100, positive, so c1 follows c2.
 */
package com.example.data.repository

import com.example.data.model.ChatRoom

// Newest first; chats without a timestamp count as 0 and sort last.
class ObserveMyChatsByCreatedAtDescComparator : Comparator<ChatRoom> {
    override fun compare(c1: ChatRoom, c2: ChatRoom): Int {
        val t1 = c2.createdAt?.toDate()?.time ?: 0L
        val t2 = c1.createdAt?.toDate()?.time ?: 0L
        return t1.compareTo(t2)
    }
}
