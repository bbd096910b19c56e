/*
 * Exposes a Firestore snapshot flow as a flow of credential lists by wrapping every downstream
 * collector in ApiCredentialsCollector.
 */
package com.example.data.repository

import com.example.data.model.DeveloperApiCredential
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ApiCredentialsFlow(private val upstream: Flow<QuerySnapshot>) : Flow<List<DeveloperApiCredential>> {
    override suspend fun collect(collector: FlowCollector<List<DeveloperApiCredential>>) {
        // Every collect starts a separate upstream collection.
        upstream.collect(ApiCredentialsCollector(collector))
    }
}
