// Stand-in for Cloud Firestore (not served): in-memory replacement of the members the app calls. One store per
// database id, shared process-wide; writes are applied at once, resolve FieldValue.serverTimestamp() to the write's
// time (and an update's FieldValue.increment() against the stored number) and bump a version counter that the
// snapshots() flows follow.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException
import java.util.TreeMap
import kotlinx.coroutines.flow.MutableStateFlow

class FirebaseFirestore private constructor(internal val databaseId: String) {
    internal val lock = Any()
    /** collection path -> (document id -> stored fields), documents kept in id order as Firestore lists them. */
    private val collections = HashMap<String, TreeMap<String, Map<String, Any?>>>()
    internal val version = MutableStateFlow(0L)

    fun collection(collectionPath: String): CollectionReference = CollectionReference(this, checkPath(collectionPath, collection = true))

    fun batch(): WriteBatch = WriteBatch(this)

    /** Runs [updateFunction] under the store lock; its writes are committed together when it returns. */
    fun <TResult> runTransaction(updateFunction: Transaction.Function<TResult>): Task<TResult> = synchronized(lock) {
        try {
            val transaction = Transaction(this)
            // The function runs once, on the calling thread under the lock, and the returned Task
            // is already complete. Real Firestore runs it off the calling thread, may rerun it
            // when documents change, and fails a get() made after a write.
            val result = updateFunction.apply(transaction)
            commit(transaction.writes)
            Tasks.forResult(result)
        } catch (e: Exception) {
            Tasks.forException(e)
        }
    }

    internal fun read(path: String): Map<String, Any?>? = synchronized(lock) {
        collections[path.substringBeforeLast('/')]?.get(path.substringAfterLast('/'))
    }

    internal fun list(collectionPath: String): List<Pair<String, Map<String, Any?>>> = synchronized(lock) {
        collections[collectionPath]?.map { (id, data) -> "$collectionPath/$id" to data }.orEmpty()
    }

    internal fun write(writes: List<Write>): Task<Void> = try {
        commit(writes)
        voidResult()
    } catch (e: FirebaseFirestoreException) {
        Tasks.forException(e)
    }

    /** All-or-nothing: an update of a missing document fails the whole commit with NOT_FOUND. */
    internal fun commit(writes: List<Write>) = synchronized(lock) {
        val exists = HashMap<String, Boolean>()
        for (w in writes) {
            val present = exists[w.path] ?: (read(w.path) != null)
            if (w is Write.Update && !present) {
                throw FirebaseFirestoreException("NOT_FOUND: No document to update: ${w.path}", FirebaseFirestoreException.Code.NOT_FOUND)
            }
            exists[w.path] = w !is Write.Delete
        }
        for (w in writes) {
            val parent = w.path.substringBeforeLast('/')
            val id = w.path.substringAfterLast('/')
            when (w) {
                is Write.Set -> collections.getOrPut(parent) { TreeMap() }[id] = w.data
                is Write.Update -> collections.getValue(parent)[id] = applyUpdate(collections.getValue(parent).getValue(id), w.fields)
                is Write.Delete -> collections[parent]?.remove(id)
            }
        }
        if (writes.isNotEmpty()) version.value = version.value + 1
    }

    /** Update keys are field paths: "a.b" replaces b inside map a, copying the maps on the way. */
    private fun applyUpdate(old: Map<String, Any?>, fields: Map<String, Any?>): Map<String, Any?> {
        val result = LinkedHashMap(old)
        for ((key, value) in fields) {
            val parts = key.split('.')
            var target: MutableMap<String, Any?> = result
            for (part in parts.dropLast(1)) {
                @Suppress("UNCHECKED_CAST")
                val child = LinkedHashMap((target[part] as? Map<String, Any?>).orEmpty())
                target[part] = child
                target = child
            }
            // A stored Double is cut to a Long before the add here, whereas real Firestore keeps a
            // floating-point sum when either operand is a double.
            target[parts.last()] =
                if (value is FieldValue.Increment) ((target[parts.last()] as? Number)?.toLong() ?: 0L) + value.by else value
        }
        return result
    }

    companion object {
        private val instances = HashMap<String, FirebaseFirestore>()

        @JvmStatic
        fun getInstance(): FirebaseFirestore = getInstance("(default)")

        @JvmStatic
        fun getInstance(database: String): FirebaseFirestore =
            synchronized(instances) { instances.getOrPut(database) { FirebaseFirestore(database) } }

        internal fun checkPath(path: String, collection: Boolean): String {
            val segments = path.trim('/').split('/')
            require(segments.none { it.isEmpty() } && segments.size % 2 == (if (collection) 1 else 0)) {
                "Invalid ${if (collection) "collection" else "document"} reference. Path '$path' has ${segments.size} segments"
            }
            return segments.joinToString("/")
        }

        internal fun voidResult(): Task<Void> = TaskCompletionSource<Void>().also { it.setResult(null) }.task
    }
}

internal sealed class Write(val path: String) {
    class Set(path: String, val data: Map<String, Any?>) : Write(path)
    class Update(path: String, val fields: Map<String, Any?>) : Write(path)
    class Delete(path: String) : Write(path)
}

class FirebaseFirestoreException(detailMessage: String, val code: Code) : FirebaseException(detailMessage) {
    /**
     * Only NOT_FOUND exists here, while the real Code enum carries the full set of status codes,
     * such as ABORTED and PERMISSION_DENIED.
     */
    enum class Code { NOT_FOUND }
}

/**
 * Sentinel values for writes; serverTimestamp() is replaced by the write's time when the write is made, and an update
 * adds increment() to the stored number.
 */
abstract class FieldValue internal constructor() {
    internal object ServerTimestampSentinel : FieldValue()
    internal class Increment(val by: Long) : FieldValue()

    companion object {
        @JvmStatic
        fun serverTimestamp(): FieldValue = ServerTimestampSentinel

        @JvmStatic
        fun increment(l: Long): FieldValue = Increment(l)
    }
}

class Transaction internal constructor(private val firestore: FirebaseFirestore) {
    internal val writes = ArrayList<Write>()

    fun interface Function<TResult> {
        fun apply(transaction: Transaction): TResult
    }

    fun get(documentRef: DocumentReference): DocumentSnapshot = documentRef.snapshot()

    fun set(documentRef: DocumentReference, data: Any): Transaction = apply { writes += Write.Set(documentRef.path, Mapper.encodeDocument(data)) }

    fun update(documentRef: DocumentReference, data: Map<String, Any?>): Transaction = apply { writes += Write.Update(documentRef.path, Mapper.encodeFields(data)) }

    fun delete(documentRef: DocumentReference): Transaction = apply { writes += Write.Delete(documentRef.path) }
}

class WriteBatch internal constructor(private val firestore: FirebaseFirestore) {
    private val writes = ArrayList<Write>()

    fun set(documentRef: DocumentReference, data: Any): WriteBatch = apply { writes += Write.Set(documentRef.path, Mapper.encodeDocument(data)) }

    fun update(documentRef: DocumentReference, data: Map<String, Any?>): WriteBatch = apply { writes += Write.Update(documentRef.path, Mapper.encodeFields(data)) }

    fun delete(documentRef: DocumentReference): WriteBatch = apply { writes += Write.Delete(documentRef.path) }

    /**
     * The batch can still be changed and committed again after commit() here, whereas the real
     * WriteBatch throws IllegalStateException once committed.
     */
    fun commit(): Task<Void> = firestore.write(writes.toList())
}
