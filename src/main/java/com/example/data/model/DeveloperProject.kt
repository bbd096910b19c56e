/*
 * Holds a developer project document mapped from Firestore, owned by the user in ownerUid.
 */
package com.example.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties

@IgnoreExtraProperties
data class DeveloperProject(
    @DocumentId
    val id: String = "",
    val ownerUid: String = "",
    val name: String = "",
    val description: String = "",
    val environment: String = "DEV",
    val createdAt: Timestamp? = null,
    val updatedAt: Timestamp? = null
)
