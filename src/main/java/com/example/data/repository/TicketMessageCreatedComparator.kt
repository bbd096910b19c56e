/*
 * Ranks messages by creation time in epoch milliseconds, earliest first.
 */
package com.example.data.repository

import com.example.data.model.SupportTicketMessage
import kotlin.comparisons.compareValues

/**
 * Oldest message first by [SupportTicketMessage.createdAt]; messages without a timestamp sort last.
 */
class TicketMessageCreatedComparator : Comparator<SupportTicketMessage> {
    override fun compare(o1: SupportTicketMessage, o2: SupportTicketMessage): Int {
        // A missing createdAt becomes Long.MAX_VALUE, so it ties with other missing ones and sorts
        // after every timestamped message.
        val a = o1.createdAt?.toDate()?.time ?: Long.MAX_VALUE
        val b = o2.createdAt?.toDate()?.time ?: Long.MAX_VALUE
        return compareValues(a, b)
    }
}
