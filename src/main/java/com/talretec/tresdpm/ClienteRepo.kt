/*
 * Wraps the Firebase Auth current user and the Firestore document clientes/{uid}; the uid from
 * Auth keys the document that callers read or merge-write, with results delivered asynchronously
 * through callbacks.
 */
package com.talretec.tresdpm

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions

/** Acceso a Auth y al documento `clientes/{uid}`. */
object ClienteRepo {
    private val auth get() = FirebaseAuth.getInstance()
    private val db get() = FirebaseFirestore.getInstance()

    fun usuarioActual(): FirebaseUser? = auth.currentUser
    fun uid(): String? = auth.currentUser?.uid
    fun cerrarSesion() { auth.signOut() }

    /**
     * Gives null both for a missing document and for a failed read, so callers cannot tell the two
     * apart.
     */
    fun cargarCliente(uid: String, onResult: (Map<String, Any>?) -> Unit) {
        db.collection("clientes").document(uid).get()
            .addOnSuccessListener { onResult(if (it.exists()) it.data else null) }
            .addOnFailureListener { onResult(null) }
    }

    /**
     * Merge write keeps document fields not present in datos.
     */
    fun guardarCliente(uid: String, datos: Map<String, Any>, onDone: (Boolean) -> Unit) {
        db.collection("clientes").document(uid).set(datos, SetOptions.merge())
            .addOnSuccessListener { onDone(true) }
            .addOnFailureListener { onDone(false) }
    }
}
