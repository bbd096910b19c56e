/*
 * Presents a Firestore snapshot flow as a flow of application lists by passing every downstream
 * collector through AllAppsForAdminCollector.
 */
package com.example.data.repository

import com.example.data.model.DeveloperApplication
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AllAppsForAdminFlow(private val upstream: Flow<QuerySnapshot>) : Flow<List<DeveloperApplication>> {
    override suspend fun collect(collector: FlowCollector<List<DeveloperApplication>>) {
        // Each collect subscribes upstream anew.
        upstream.collect(AllAppsForAdminCollector(collector))
    }
}
