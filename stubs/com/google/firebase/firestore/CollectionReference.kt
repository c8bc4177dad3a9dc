// Stand-in for a Firestore CollectionReference (not served here): a collection of the in-memory store.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.taskOf
import java.security.SecureRandom

class CollectionReference internal constructor(db: FirebaseFirestore, path: String) : Query(db, path, emptyList()) {
    fun document(id: String): DocumentReference = DocumentReference(db, path, id)

    /** Stores [data] as a new document with a random id. */
    fun add(data: Map<String, Any?>): Task<DocumentReference> = taskOf {
        val ref = document(randomId())
        db.write(path, ref.id) { data }
        ref
    }

    private companion object {
        const val ALNUM = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        val rnd = SecureRandom()
        fun randomId() = buildString { repeat(20) { append(ALNUM[rnd.nextInt(ALNUM.length)]) } }
    }
}
