/*
 * Converts each query snapshot into ContactEntry objects and emits them downstream with favorites
 * first.
 */
package com.example.data.repository

import com.example.data.model.ContactEntry
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

class ContactEntriesCollector(
    private val downstream: FlowCollector<List<ContactEntry>>,
) : FlowCollector<QuerySnapshot?> {
    override suspend fun emit(value: QuerySnapshot?) {
        // A null snapshot throws here, and pending server timestamps get local estimates instead
        // of null.
        val entries = value!!.toObjects(
            ContactEntry::class.java,
            DocumentSnapshot.ServerTimestampBehavior.ESTIMATE,
        )
        // sortedWith is stable, so entries with equal favorite keep their query order.
        downstream.emit(entries.sortedWith(ContactEntryFavoriteComparator()))
    }
}
