// Stand-in for a Firestore Query (not served here): equality filters over one in-memory collection.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.taskOf

open class Query internal constructor(
    internal val db: FirebaseFirestore,
    internal val path: String,
    private val filters: List<Pair<String, Any?>>,
) {
    fun whereEqualTo(field: String, value: Any?): Query = Query(db, path, filters + (field to value))

    /** Documents (ordered by id) whose fields match every whereEqualTo filter. */
    fun get(): Task<QuerySnapshot> = taskOf {
        QuerySnapshot(db.readAll(path)
            .filter { (_, data) -> filters.all { (f, v) -> data.containsKey(f) && same(data[f], v) } }
            .map { (id, data) -> DocumentSnapshot(id, data) })
    }

    // Numbers compare by value (1 == 1.0), as in Firestore
    private fun same(a: Any?, b: Any?): Boolean =
        if (a is Number && b is Number) a.toDouble() == b.toDouble() else a == b
}
