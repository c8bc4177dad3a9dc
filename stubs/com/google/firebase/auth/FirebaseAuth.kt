// Stand-in for Firebase Auth (not served here): email/password accounts kept in memory for this process.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.taskOf
import java.security.MessageDigest
import java.security.SecureRandom

class FirebaseAuth private constructor() {
    private class Account(val user: FirebaseUser, val passwordHash: String)

    private val accounts = HashMap<String, Account>()  // by normalised email

    @Volatile var currentUser: FirebaseUser? = null
        private set

    fun signOut() { currentUser = null }

    /** Creates the account and signs it in; fails on a bad email, a short password or an email already in use. */
    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> = taskOf {
        val key = key(email)
        if (key.isEmpty() || '@' !in key) throw FirebaseAuthException("The email address is badly formatted.")
        if (password.length < 6) throw FirebaseAuthException("The password must be at least 6 characters long.")
        val user = synchronized(accounts) {
            if (key in accounts) throw FirebaseAuthException("The email address is already in use by another account.")
            FirebaseUser(randomUid(), email.trim(), null).also { accounts[key] = Account(it, hash(password)) }
        }
        currentUser = user
        AuthResult(user)
    }

    /** Signs in an existing account; fails on an unknown email or a wrong password. */
    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> = taskOf {
        val account = synchronized(accounts) { accounts[key(email)] }
            ?: throw FirebaseAuthException("There is no user record corresponding to this identifier.")
        if (account.passwordHash != hash(password)) throw FirebaseAuthException("The password is invalid.")
        currentUser = account.user
        AuthResult(account.user)
    }

    private fun key(email: String) = email.trim().lowercase()

    companion object {
        private val shared by lazy { FirebaseAuth() }
        @JvmStatic fun getInstance(): FirebaseAuth = shared

        private const val ALNUM = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        private val rnd = SecureRandom()
        private fun randomUid() = buildString { repeat(28) { append(ALNUM[rnd.nextInt(ALNUM.length)]) } }
        private fun hash(password: String) =
            MessageDigest.getInstance("SHA-256").digest(password.toByteArray()).joinToString("") { "%02x".format(it) }
    }
}

/** A signed-up account. */
class FirebaseUser internal constructor(val uid: String, val email: String?, val displayName: String?)

/** Outcome of a successful sign-up / sign-in. */
class AuthResult internal constructor(val user: FirebaseUser?)

/** Why a sign-up / sign-in failed (readable message). */
class FirebaseAuthException(message: String) : Exception(message)
