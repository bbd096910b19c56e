/*
 * Comparator over ContactEntry.favorite, used by ContactEntriesCollector to sort each list.
 */
package com.example.data.repository

import com.example.data.model.ContactEntry

class ContactEntryFavoriteComparator : Comparator<ContactEntry> {
    // Descending by favorite, so favorites come first.
    override fun compare(first: ContactEntry, second: ContactEntry): Int {
        // Swapping the arguments reverses natural order.
        return compareValues(second.favorite, first.favorite)
    }
}
