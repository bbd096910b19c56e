/*
 * Adapts a snapshot flow into a flow of contact entry lists, and each collect starts a fresh
 * upstream collection.
 */
package com.example.data.repository

import com.example.data.model.ContactEntry
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ContactEntriesFlow(
    private val upstream: Flow<QuerySnapshot?>,
) : Flow<List<ContactEntry>> {
    override suspend fun collect(collector: FlowCollector<List<ContactEntry>>) {
        // ContactEntriesCollector converts each snapshot and forwards it to collector.
        upstream.collect(ContactEntriesCollector(collector))
    }
}
