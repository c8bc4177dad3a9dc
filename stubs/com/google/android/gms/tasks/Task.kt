// Stand-in for the Play services Task API (not served here): a result that completes once;
// listeners always run later on the main looper, never inside the call that registers them.
package com.google.android.gms.tasks

import android.os.Handler
import android.os.Looper

open class Task<T> internal constructor() {
    private val lock = Any()
    private var done = false
    private var value: T? = null
    private var error: Exception? = null
    private val waiting = mutableListOf<() -> Unit>()

    val isComplete: Boolean get() = synchronized(lock) { done }
    val isSuccessful: Boolean get() = synchronized(lock) { done && error == null }
    val exception: Exception? get() = synchronized(lock) { error }

    /** The value; throws if the task is still running or failed. */
    val result: T
        get() = synchronized(lock) {
            check(done) { "Task is not yet complete" }
            error?.let { throw RuntimeException(it) }
            @Suppress("UNCHECKED_CAST")
            value as T
        }

    fun addOnSuccessListener(listener: (T) -> Unit): Task<T> = apply {
        whenDone { if (isSuccessful) listener(result) }
    }

    fun addOnFailureListener(listener: (Exception) -> Unit): Task<T> = apply {
        whenDone { exception?.let(listener) }
    }

    /** Runs [fn] once this task is done; the returned task follows the task [fn] returns, or fails if [fn] throws. */
    fun <R> continueWithTask(fn: (Task<T>) -> Task<R>): Task<R> {
        val out = Task<R>()
        whenDone {
            val next = try { fn(this) } catch (e: Exception) { out.fail(e); return@whenDone }
            next.whenDone { val e = next.exception; if (e == null) out.complete(next.result) else out.fail(e) }
        }
        return out
    }

    internal fun complete(value: T) = finish(value, null)
    internal fun fail(exception: Exception) = finish(null, exception)

    private fun finish(v: T?, e: Exception?) {
        val toRun = synchronized(lock) {
            check(!done) { "Task is already complete" }
            done = true; value = v; error = e
            waiting.toList().also { waiting.clear() }
        }
        toRun.forEach { post(it) }
    }

    /** Posts [cb] to the main looper once the task is complete (right away if it already is). */
    private fun whenDone(cb: () -> Unit) {
        val now = synchronized(lock) { if (!done) waiting += cb; done }
        if (now) post(cb)
    }

    private fun post(cb: () -> Unit) { Handler(Looper.getMainLooper()).post(cb) }
}

/** A task already completed with [value]. */
internal fun <T> doneTask(value: T): Task<T> = Task<T>().apply { complete(value) }

/** A task already failed with [e]. */
internal fun <T> failedTask(e: Exception): Task<T> = Task<T>().apply { fail(e) }

/** Runs [block] now; the task holds its value or the exception it threw. */
internal fun <T> taskOf(block: () -> T): Task<T> =
    try { doneTask(block()) } catch (e: Exception) { failedTask(e) }
