// Stand-in for a Firebase HttpsCallableReference (not served here): a named callable function.
package com.google.firebase.functions

import com.google.android.gms.tasks.Task

class HttpsCallableReference internal constructor(private val functions: FirebaseFunctions, private val name: String) {
    fun call(data: Any?): Task<HttpsCallableResult> = functions.callFunction(name, data)
}

/** What the function returned. */
class HttpsCallableResult internal constructor(val data: Any?)
