// Stand-in for Firebase Storage (not served here): files kept on this machine under <tmpdir>/tresdpm-storage.
package com.google.firebase.storage

import java.io.File

class FirebaseStorage private constructor() {
    internal val root = File(System.getProperty("java.io.tmpdir"), "tresdpm-storage")

    /** The bucket's root. */
    val reference: StorageReference = StorageReference(this, "")

    companion object {
        private val shared by lazy { FirebaseStorage() }
        @JvmStatic fun getInstance(): FirebaseStorage = shared
    }
}

/** Failure of a Storage operation (unreadable source, missing object...). */
class StorageException(message: String, cause: Throwable? = null) : Exception(message, cause)
