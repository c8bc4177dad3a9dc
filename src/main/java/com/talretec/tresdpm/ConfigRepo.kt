/*
 * Reads the Firestore document config/grafica, with cargarSena and cargarContacto each fetching it
 * separately and answering through their own callback. Missing or wrongly typed fields, and failed
 * reads, fall back to fixed defaults, so the callbacks get values instead of errors.
 */
package com.talretec.tresdpm

import com.google.firebase.firestore.FirebaseFirestore

/** Configuración de la gráfica (`config/grafica` en Firestore). */
object ConfigRepo {
    private val db get() = FirebaseFirestore.getInstance()

    /** Carga la seña publicada (tipo, valor). Por defecto porcentaje / 0. */
    fun cargarSena(onResult: (tipo: String, valor: Double) -> Unit) {
        db.collection("config").document("grafica").get()
            .addOnSuccessListener { doc ->
                val sena = doc.get("sena") as? Map<*, *>
                // A missing or non-map sena gives tipo porcentaje and valor 0.0, the same pair
                // sent on failure.
                val tipo = sena?.get("tipo") as? String ?: "porcentaje"
                val valor = (sena?.get("valor") as? Number)?.toDouble() ?: 0.0
                onResult(tipo, valor)
            }
            .addOnFailureListener { onResult("porcentaje", 0.0) }
    }

    /** Carga los datos de contacto / RRSS. */
    fun cargarContacto(onResult: (Contacto) -> Unit) {
        // Each absent field becomes an empty string, matching the Contacto defaults sent on
        // failure.
        db.collection("config").document("grafica").get()
            .addOnSuccessListener { doc ->
                onResult(
                    Contacto(
                        whatsapp = doc.getString("whatsapp") ?: "",
                        instagram = doc.getString("instagram") ?: "",
                        facebook = doc.getString("facebook") ?: "",
                        web = doc.getString("web") ?: "",
                        telefono = doc.getString("telefono") ?: ""
                    )
                )
            }
            .addOnFailureListener { onResult(Contacto()) }
    }
}
