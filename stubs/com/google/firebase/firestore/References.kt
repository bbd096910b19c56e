// Stand-in for Cloud Firestore (not served): collection/document references and queries over the in-memory store,
// ordered by one field when asked, with the snapshots() flows (emit the current result, then again after each write
// that changes it).
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.security.SecureRandom
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * Runs queries synchronously over a collection of the in-memory store: each builder returns a new
 * Query carrying the added filter, limit or order, and snapshot() filters, sorts and caps the
 * documents at call time.
 */
open class Query internal constructor(
    internal val firestore: FirebaseFirestore,
    internal val collectionPath: String,
    private val filters: List<(Map<String, Any?>) -> Boolean> = emptyList(),
    private val limit: Long? = null,
    private val order: Pair<String, Direction>? = null,
) {
    enum class Direction { ASCENDING, DESCENDING }

    fun whereEqualTo(field: String, value: Any?): Query {
        val expected = Mapper.encode(value)
        return filtered { data -> Mapper.fieldAt(data, field).let { it !== Mapper.MISSING && Mapper.same(it, expected) } }
    }

    fun whereArrayContains(field: String, value: Any): Query {
        val expected = Mapper.encode(value)
        return filtered { data -> (Mapper.fieldAt(data, field) as? List<*>)?.any { Mapper.same(it, expected) } == true }
    }

    fun limit(limit: Long): Query {
        require(limit > 0) { "Invalid Query. Query limit ($limit) is invalid. Limit must be positive." }
        return Query(firestore, collectionPath, filters, limit, order)
    }

    /** Like Firestore, leaves out documents that lack the field. */
    fun orderBy(field: String, direction: Direction): Query =
        Query(firestore, collectionPath, filters + { Mapper.fieldAt(it, field) !== Mapper.MISSING }, limit, field to direction)

    /**
     * Returns a Task that is already complete with the current result, unlike Firestore, whose
     * get() completes later, after the server or cache answers.
     */
    fun get(): Task<QuerySnapshot> = Tasks.forResult(snapshot())

    private fun filtered(filter: (Map<String, Any?>) -> Boolean) = Query(firestore, collectionPath, filters + filter, limit, order)

    internal fun snapshot(): QuerySnapshot {
        val matches = firestore.list(collectionPath).filter { (_, data) -> filters.all { it(data) } }.let { found ->
            val (field, direction) = order ?: return@let found
            val ascending = found.sortedWith { a, b -> Mapper.compare(Mapper.fieldAt(a.second, field), Mapper.fieldAt(b.second, field)) }
            if (direction == Direction.DESCENDING) ascending.reversed() else ascending
        }
        val limited = if (limit != null) matches.take(limit.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()) else matches
        return QuerySnapshot(limited.map { (path, data) -> DocumentSnapshot(DocumentReference(firestore, path), data) })
    }
}

class CollectionReference internal constructor(firestore: FirebaseFirestore, val path: String) : Query(firestore, path) {
    val id: String get() = path.substringAfterLast('/')

    /** A reference with a fresh 20-character id, as Firestore generates them. */
    fun document(): DocumentReference = DocumentReference(firestore, "$path/${autoId()}")

    fun document(documentPath: String): DocumentReference =
        DocumentReference(firestore, FirebaseFirestore.checkPath("$path/$documentPath", collection = false))

    fun add(data: Any): Task<DocumentReference> {
        val ref = document()
        val written = ref.set(data)
        return if (written.isSuccessful) Tasks.forResult(ref) else Tasks.forException(written.exception!!)
    }

    private companion object {
        const val ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        val random = SecureRandom()
        fun autoId() = String(CharArray(20) { ALPHABET[random.nextInt(ALPHABET.length)] })
    }
}

class DocumentReference internal constructor(internal val firestore: FirebaseFirestore, val path: String) {
    val id: String get() = path.substringAfterLast('/')

    fun collection(collectionPath: String): CollectionReference =
        CollectionReference(firestore, FirebaseFirestore.checkPath("$path/$collectionPath", collection = true))

    fun get(): Task<DocumentSnapshot> = Tasks.forResult(snapshot())

    /** Replaces the whole document (creating it if missing). */
    fun set(data: Any): Task<Void> = firestore.write(listOf(Write.Set(path, Mapper.encodeDocument(data))))

    /** Fails with NOT_FOUND when the document does not exist. */
    fun update(data: Map<String, Any?>): Task<Void> = firestore.write(listOf(Write.Update(path, Mapper.encodeFields(data))))

    fun delete(): Task<Void> = firestore.write(listOf(Write.Delete(path)))

    internal fun snapshot() = DocumentSnapshot(this, firestore.read(path))

    override fun equals(other: Any?) = other is DocumentReference && other.firestore === firestore && other.path == path
    override fun hashCode() = path.hashCode()
    override fun toString() = "DocumentReference($path)"
}

fun Query.snapshots(): Flow<QuerySnapshot> = firestore.version.map { snapshot() }.distinctUntilChanged()

fun DocumentReference.snapshots(): Flow<DocumentSnapshot> = firestore.version.map { snapshot() }.distinctUntilChanged()
