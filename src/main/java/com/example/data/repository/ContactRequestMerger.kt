/*
 * Merges two request lists, keeping one request per id, and returns them sorted by
 * ContactRequestComparator.
 */
package com.example.data.repository

import com.example.data.model.ContactRequest

class ContactRequestMerger {
    operator fun invoke(
        first: List<ContactRequest>,
        second: List<ContactRequest>,
    ): List<ContactRequest> {
        val unique = LinkedHashMap<String, ContactRequest>()
        (first + second).forEach { request ->
            unique.putIfAbsent(request.id, request)
        }
        return unique.values
            .sortedWith(ContactRequestUpdatedAtComparator())
    }
}
