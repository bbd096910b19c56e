/*
 * Exposes a Firestore snapshot flow as a flow of internal note lists; every collect call
 * subscribes to the source anew and maps each snapshot through its own collector.
 */
package com.example.data.repository

import com.example.data.model.SupportInternalNote
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import com.google.firebase.firestore.QuerySnapshot

class InternalNotesMapFlow(
    private val source: Flow<QuerySnapshot>
) : Flow<List<SupportInternalNote>> {
    override suspend fun collect(collector: FlowCollector<List<SupportInternalNote>>) {
        source.collect(InternalNotesMapCollector(collector))
    }
}
