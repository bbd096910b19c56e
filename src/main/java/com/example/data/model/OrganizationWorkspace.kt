/*
 * Firestore record of a workspace owned by one user, keeping department names and member UIDs as
 * plain string lists and taking its id from the document ID.
 */
package com.example.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties

@IgnoreExtraProperties
data class OrganizationWorkspace(
    @DocumentId
    val id: String = "",
    val ownerUid: String = "",
    val name: String = "",
    val departments: List<String> = emptyList(),
    val memberUids: List<String> = emptyList(),
    val policyNote: String = "",
    val createdAt: Timestamp? = null,
    val updatedAt: Timestamp? = null
)
