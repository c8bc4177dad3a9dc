// Stand-in for a Firestore DocumentSnapshot (not served here): one document as it was when read.
package com.google.firebase.firestore

import com.google.firebase.Timestamp

// fields: the store's (never mutated) map, or null if the document doesn't exist; readers get copies
class DocumentSnapshot internal constructor(val id: String, private val fields: Map<String, Any?>?) {
    fun exists(): Boolean = fields != null

    /** All fields (copied; null-valued ones left out), or null if the document doesn't exist. */
    @Suppress("UNCHECKED_CAST")
    val data: Map<String, Any>?
        get() = fields?.let { FirebaseFirestore.copyFields(it).filterValues { v -> v != null } as Map<String, Any> }

    fun get(field: String): Any? = FirebaseFirestore.copyValue(fields?.get(field))
    fun getString(field: String): String? = fields?.get(field) as? String
    fun getBoolean(field: String): Boolean? = fields?.get(field) as? Boolean
    fun getTimestamp(field: String): Timestamp? = fields?.get(field) as? Timestamp
}
