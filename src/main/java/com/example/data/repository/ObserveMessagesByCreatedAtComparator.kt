/*
 * Orders messages by createdAt ascending; a missing time becomes Long.MAX_VALUE, so two untimed
 * messages compare equal and the stable sortedWith keeps their snapshot order.
 */
package com.example.data.repository

import com.example.data.model.ChatMessage

// Oldest first; messages without a timestamp sort last.
class ObserveMessagesByCreatedAtComparator : Comparator<ChatMessage> {
    override fun compare(m1: ChatMessage, m2: ChatMessage): Int {
        val t1 = m1.createdAt?.toDate()?.time ?: Long.MAX_VALUE
        val t2 = m2.createdAt?.toDate()?.time ?: Long.MAX_VALUE
        return t1.compareTo(t2)
    }
}
