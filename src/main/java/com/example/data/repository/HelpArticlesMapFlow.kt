/*
 * Exposes a Firestore snapshot flow as a flow of help article lists; each collect call collects
 * the source again through a new mapping collector.
 */
package com.example.data.repository

import com.example.data.model.HelpArticle
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import com.google.firebase.firestore.QuerySnapshot

class HelpArticlesMapFlow(
    private val source: Flow<QuerySnapshot>
) : Flow<List<HelpArticle>> {
    override suspend fun collect(collector: FlowCollector<List<HelpArticle>>) {
        source.collect(HelpArticlesMapCollector(collector))
    }
}
