/*
 * Turns each Firestore query snapshot into help articles sorted by sortOrder, adds the built-in
 * articles and sends the merged list downstream; pending server timestamps come back as local
 * estimates.
 */
package com.example.data.repository

import com.example.data.model.HelpArticle
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

class HelpArticlesMapCollector(
    private val downstream: FlowCollector<List<HelpArticle>>
) : FlowCollector<QuerySnapshot> {
    override suspend fun emit(value: QuerySnapshot) {
        val fromCloud = value.toObjects(
            HelpArticle::class.java,
            DocumentSnapshot.ServerTimestampBehavior.ESTIMATE
        ).sortedBy { it.sortOrder }

        // Cloud articles come first; built-in ones with the same title are dropped.
        val merged = if (fromCloud.isEmpty()) {
            // With zero cloud documents the built-in list is emitted as it stands, without the
            // title de-duplication.
            SupportRepository.builtInHelpArticles
        } else {
            (fromCloud + SupportRepository.builtInHelpArticles)
                .distinctBy { it.title }
        }
        downstream.emit(merged)
    }
}
