// Stand-in for Cloud Firestore (not served): document and query snapshots of the in-memory store, with the
// getters and the toObject/toObjects mapping into the app's model classes.
package com.google.firebase.firestore

import com.google.firebase.Timestamp

class DocumentSnapshot internal constructor(val reference: DocumentReference, private val stored: Map<String, Any?>?) {
    /** Server timestamps are resolved when written, so every behaviour reads the same value. */
    enum class ServerTimestampBehavior { NONE, ESTIMATE, PREVIOUS }

    val id: String get() = reference.id

    @Suppress("UNCHECKED_CAST")
    val data: Map<String, Any>? get() = stored as Map<String, Any>?

    fun exists(): Boolean = stored != null

    fun contains(field: String): Boolean = stored != null && Mapper.fieldAt(stored, field) !== Mapper.MISSING

    /** [field] may be a dotted path into nested maps. */
    operator fun get(field: String): Any? = stored?.let { Mapper.fieldAt(it, field) }?.takeIf { it !== Mapper.MISSING }

    fun getString(field: String): String? = typed(field)

    fun getBoolean(field: String): Boolean? = typed(field)

    fun getLong(field: String): Long? = typed<Number>(field)?.toLong()

    fun getDouble(field: String): Double? = typed<Number>(field)?.toDouble()

    fun getTimestamp(field: String): Timestamp? = typed(field)

    private inline fun <reified T> typed(field: String): T? = when (val value = get(field)) {
        null -> null
        is T -> value
        else -> throw RuntimeException("Field '$field' is not a ${T::class.java.name}")
    }

    /** Null for a missing document. */
    fun <T> toObject(valueType: Class<T>): T? = stored?.let { Mapper.toObject(it, valueType, reference) }

    fun <T> toObject(valueType: Class<T>, serverTimestampBehavior: ServerTimestampBehavior): T? = toObject(valueType)

    override fun equals(other: Any?) = other is DocumentSnapshot && other.reference == reference && other.stored == stored
    override fun hashCode() = reference.hashCode() * 31 + stored.hashCode()
    override fun toString() = "DocumentSnapshot(${reference.path}, $stored)"
}

inline fun <reified T : Any> DocumentSnapshot.toObject(): T? = toObject(T::class.java)

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>) {
    val isEmpty: Boolean get() = documents.isEmpty()

    fun size(): Int = documents.size

    fun <T> toObjects(clazz: Class<T>): List<T> = documents.map { it.toObject(clazz)!! }

    fun <T> toObjects(clazz: Class<T>, serverTimestampBehavior: DocumentSnapshot.ServerTimestampBehavior): List<T> = toObjects(clazz)

    override fun equals(other: Any?) = other is QuerySnapshot && other.documents == documents
    override fun hashCode() = documents.hashCode()
}
