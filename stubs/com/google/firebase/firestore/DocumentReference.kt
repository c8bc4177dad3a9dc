// Stand-in for a Firestore DocumentReference (not served here): one document of the in-memory store.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.taskOf

class DocumentReference internal constructor(
    private val db: FirebaseFirestore,
    private val collection: String,
    val id: String,
) {
    fun get(): Task<DocumentSnapshot> = taskOf { DocumentSnapshot(id, db.read(collection, id)) }

    /** Replaces the whole document. */
    fun set(data: Map<String, Any?>): Task<Void?> = write { data }

    /** With SetOptions.merge(): overwrites only the given top-level fields, creating the document if needed. */
    fun set(data: Map<String, Any?>, options: SetOptions): Task<Void?> =
        write { old -> if (options.merge) old.orEmpty() + data else data }

    /** Sets one field; fails if the document does not exist. */
    fun update(field: String, value: Any?): Task<Void?> = write { old ->
        val doc = old ?: throw FirebaseFirestoreException("No document to update: $collection/$id")
        doc + (field to value)
    }

    fun delete(): Task<Void?> = write { null }

    private fun write(change: (Map<String, Any?>?) -> Map<String, Any?>?): Task<Void?> =
        taskOf { db.write(collection, id, change); null }
}
