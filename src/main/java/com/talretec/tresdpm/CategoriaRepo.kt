/*
 * Reads the categorias collection once and passes a Categoria list to the callback, or an empty
 * list if the read fails.
 */
package com.talretec.tresdpm

import com.google.firebase.firestore.FirebaseFirestore

object CategoriaRepo {
    private val db get() = FirebaseFirestore.getInstance()

    fun cargar(onResult: (List<Categoria>) -> Unit) {
        db.collection("categorias").get()
            .addOnSuccessListener { snap ->
                onResult(snap.documents.mapNotNull { d ->
                    val n = d.getString("nombre") ?: return@mapNotNull null
                    // Documents lacking a string nombre were skipped; orden takes any number
                    // truncated to Int, else 0.
                    Categoria(d.id, n, d.getString("padre"), (d.get("orden") as? Number)?.toInt() ?: 0)
                })
            }
            .addOnFailureListener { onResult(emptyList()) }
    }
}
