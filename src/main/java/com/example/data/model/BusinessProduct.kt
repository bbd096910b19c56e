/*
 * Models a product as a Firestore document. Defaults on every property give the no-arg constructor
 * Firestore needs, and the price is whole cents alongside a currency code.
 */
package com.example.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties

/**
 * Unknown stored fields are ignored, and id is taken from the document ID.
 */
@IgnoreExtraProperties
data class BusinessProduct(
    @DocumentId
    val id: String = "",

    val businessId: String = "",
    val ownerUid: String = "",
    val name: String = "",
    val description: String = "",
    val priceCents: Long = 0,
    val currency: String = "USD",
    val stockQty: Int = 0,
    val productType: String = "PHYSICAL",
    val category: String = "General",
    val status: String = "ACTIVE",

    val createdAt: Timestamp? = null,

    val updatedAt: Timestamp? = null
)
