/*
 * Holds one contact record whose display name falls back to its phone number.
 */
package com.example.core

data class TextLkContact(
    val uid: String = "",
    val groupId: String = "",
    val phone: String = "",
    val firstName: String = "",
    val lastName: String = "",
    val extraFields: Map<String, String> = emptyMap(),
) {
    /**
     * Blank parts are dropped: "Ana" with " " gives "Ana", and when both are blank the phone is
     * used.
     */
    val fullName: String
        get() = listOf(firstName, lastName).filter { it.isNotBlank() }.joinToString(" ").ifBlank { phone }
}
