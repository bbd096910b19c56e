/*
 * Exposes lists of OrganizationWorkspace by collecting sourceFlow through
 * ObserveOrganizationsMapCollector, which converts each snapshot.
 */
package com.example.data.repository

import com.example.data.model.OrganizationWorkspace
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Transforms the raw QuerySnapshot into a List<OrganizationWorkspace>.
 */
class ObserveOrganizationsMap(private val sourceFlow: Flow<QuerySnapshot>) : Flow<List<OrganizationWorkspace>> {
    override suspend fun collect(collector: FlowCollector<List<OrganizationWorkspace>>) {
        // Every collect call starts its own collection of sourceFlow with a fresh wrapper.
        sourceFlow.collect(ObserveOrganizationsMapCollector(collector))
    }
}
