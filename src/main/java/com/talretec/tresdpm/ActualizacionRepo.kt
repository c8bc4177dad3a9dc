/*
 * Reads config/grafica from Firestore once and tells the callback whether an update is needed,
 * along with urlApk; a failed read yields false and an empty URL.
 */
package com.talretec.tresdpm

import com.google.firebase.firestore.FirebaseFirestore

object ActualizacionRepo {
    /** Lee config/grafica.minVersion y urlApk; avisa si la versión instalada es menor. */
    fun verificar(onResult: (necesitaActualizar: Boolean, url: String) -> Unit) {
        FirebaseFirestore.getInstance().collection("config").document("grafica").get()
            .addOnSuccessListener { d ->
                val min  = (d.get("minVersion") as? Number)?.toInt() ?: 0
                val url  = d.getString("urlApk") ?: ""
                // Versión instalada
                val actual = 1
                // Because actual is fixed at 1, a minVersion of 2 gives true, while a missing
                // minVersion becomes 0 and gives false.
                onResult(actual < min, url)
            }
            .addOnFailureListener { onResult(false, "") }
    }
}
