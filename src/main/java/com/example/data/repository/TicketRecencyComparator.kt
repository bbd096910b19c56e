/*
 * Ranks tickets by one millisecond activity key each.
 */
package com.example.data.repository

import com.example.data.model.SupportTicket
import kotlin.comparisons.compareValues

/**
 * “Most recently active” ordering: [SupportTicket.lastMessageAtEpochMs] when positive, otherwise
 * [SupportTicket.updatedAt], descending.
 */
class TicketRecencyComparator : Comparator<SupportTicket> {
    override fun compare(o1: SupportTicket, o2: SupportTicket): Int {
        // The arguments are swapped to sort descending, so keys 5000 and 2000 place the 5000
        // ticket first.
        return compareValues(recencyKey(o2), recencyKey(o1))
    }

    private fun recencyKey(ticket: SupportTicket): Long {
        val e = ticket.lastMessageAtEpochMs
        // A zero or negative value falls back to updatedAt; a ticket with neither gets key 0 and
        // sorts last.
        if (e != null && e > 0L) return e
        return ticket.updatedAt?.toDate()?.time ?: 0L
    }
}
