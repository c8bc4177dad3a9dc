// Stand-in for Firestore SetOptions (not served here): whether set() merges or replaces.
package com.google.firebase.firestore

class SetOptions private constructor(internal val merge: Boolean) {
    companion object {
        /** set() merges the given top-level fields into the existing document (or creates it). */
        @JvmStatic fun merge(): SetOptions = SetOptions(true)
    }
}
