// Stand-in for Firebase Cloud Functions (not served here). The Mercado Pago checkout function needs a paid
// plan, so with no handler every call fails as "not available"; only tests can plug in a handler.
package com.google.firebase.functions

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.taskOf
import java.util.concurrent.ConcurrentHashMap

class FirebaseFunctions private constructor(val region: String) {
    private val handlers = ConcurrentHashMap<String, (Any?) -> Any?>()

    fun getHttpsCallable(name: String): HttpsCallableReference = HttpsCallableReference(this, name)

    /** Only tests call this: the app never sets a handler. Null removes the handler for [name]. */
    fun setHandlerForTest(name: String, handler: ((Any?) -> Any?)?) {
        if (handler == null) handlers.remove(name) else handlers[name] = handler
    }

    internal fun callFunction(name: String, data: Any?): Task<HttpsCallableResult> = taskOf {
        val handler = handlers[name] ?: throw FirebaseFunctionsException(
            "Function '$name' ($region) is not available: Cloud Functions is not deployed/paid here")
        HttpsCallableResult(handler(data))
    }

    companion object {
        private val instances = ConcurrentHashMap<String, FirebaseFunctions>()
        @JvmStatic fun getInstance(region: String): FirebaseFunctions =
            instances.getOrPut(region) { FirebaseFunctions(region) }
    }
}

/** Failure of a callable function. */
class FirebaseFunctionsException(message: String) : Exception(message)
