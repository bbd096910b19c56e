/*
 * Adapts a query snapshot flow into lists of sorted saved messages. Each collect subscribes
 * upstream anew, with the downstream collector wrapped in SavedMessagesSortingCollector.
 */
package com.example.data.repository

import com.example.data.model.SavedMessage
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SavedMessagesMappingFlow(private val upstream: Flow<QuerySnapshot>) : Flow<List<SavedMessage>> {

    override suspend fun collect(collector: FlowCollector<List<SavedMessage>>) {
        upstream.collect(SavedMessagesSortingCollector(collector))
    }
}
