// Stand-in for Firebase Firestore (not served here): an in-memory document store, one per process.
package com.google.firebase.firestore

import java.util.TreeMap

class FirebaseFirestore private constructor() {
    // collection path -> (document id -> fields); ids kept sorted like Firestore's default order
    private val collections = HashMap<String, TreeMap<String, Map<String, Any?>>>()

    fun collection(path: String): CollectionReference = CollectionReference(this, path.trim('/'))

    internal fun read(col: String, id: String): Map<String, Any?>? = synchronized(this) { collections[col]?.get(id) }

    internal fun readAll(col: String): List<Pair<String, Map<String, Any?>>> =
        synchronized(this) { collections[col]?.map { it.key to it.value }.orEmpty() }

    /** Replaces a document by what [change] makes of its current fields (null deletes); stored maps are never mutated. */
    internal fun write(col: String, id: String, change: (Map<String, Any?>?) -> Map<String, Any?>?) {
        synchronized(this) {
            val docs = collections.getOrPut(col) { TreeMap() }
            val next = change(docs[id])
            if (next == null) docs.remove(id) else docs.put(id, copyFields(next))
        }
    }

    companion object {
        private val shared by lazy { FirebaseFirestore() }
        @JvmStatic fun getInstance(): FirebaseFirestore = shared

        /** Deep copy of a field map, so the caller's later changes don't reach the store (and vice versa). */
        internal fun copyFields(data: Map<String, Any?>): Map<String, Any?> =
            LinkedHashMap<String, Any?>().apply { data.forEach { (k, v) -> put(k, copyValue(v)) } }

        internal fun copyValue(v: Any?): Any? = when (v) {
            is Map<*, *> -> copyFields(v.entries.associate { it.key.toString() to it.value })
            is List<*> -> v.map { copyValue(it) }
            else -> v
        }
    }
}

/** Failure of a Firestore operation, e.g. updating a document that does not exist. */
class FirebaseFirestoreException(message: String) : Exception(message)
