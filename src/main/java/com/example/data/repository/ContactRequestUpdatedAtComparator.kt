/*
 * Orders contact requests by update time, with the most recent first.
 */
package com.example.data.repository

class ContactRequestUpdatedAtComparator : Comparator<com.example.data.model.ContactRequest> {
    override fun compare(a: com.example.data.model.ContactRequest, b: com.example.data.model.ContactRequest): Int {
        val timeA = a.updatedAt?.toDate()?.time ?: 0L
        val timeB = b.updatedAt?.toDate()?.time ?: 0L
        // Swapping the arguments gives descending order. A missing time counts as 0, so a request
        // at 500 sorts before one with no time.
        return compareValues(timeB, timeA)
    }
}
