/*
 * Stores and reads customer orders in Firestore, keeping their photos in Firebase Storage.
 * crearPedidoConFotos first adds the order document, then uses its generated id as the Storage
 * folder, uploads the photos through subirFotos and writes their download URLs back into the
 * fotosUrls field. cargarMisPedidos queries by clienteUid and turns documents into Pedido objects
 * via parsePedido. Results arrive only through callbacks.
 */
package com.talretec.tresdpm

import android.net.Uri
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage

/**
 * Acceso a Firestore/Storage para pedidos.
 */
object PedidoRepo {
    private val db get() = FirebaseFirestore.getInstance()
    private val storage get() = FirebaseStorage.getInstance()

    /**
     * Crea el pedido y sube las fotos a Storage en paralelo.
     * Devuelve el id del pedido o null si falla.
     */
    fun crearPedidoConFotos(
        datos: Map<String, Any?>,
        fotos: List<Uri>,
        onDone: (ok: Boolean, pedidoId: String?) -> Unit,
    ) {
        db.collection("pedidos").add(datos)
            .addOnSuccessListener { ref ->
                val pedidoId = ref.id
                // This early return is required because subirFotos never calls back for an empty
                // list: pendientes starts at 0 and only changes inside upload listeners.
                if (fotos.isEmpty()) { onDone(true, pedidoId); return@addOnSuccessListener }
                subirFotos(pedidoId, fotos) { urls ->
                    if (urls.isEmpty()) { onDone(true, pedidoId); return@subirFotos }
                    ref.update("fotosUrls", urls)
                        .addOnSuccessListener { onDone(true, pedidoId) }
                        .addOnFailureListener { onDone(true, pedidoId) }  // el pedido existe igual
                }
            }
            .addOnFailureListener { onDone(false, null) }
    }

    fun cargarMisPedidos(uid: String, onResult: (List<Pedido>) -> Unit) {
        db.collection("pedidos")
            .whereEqualTo("clienteUid", uid)
            .get()
            .addOnSuccessListener { snap ->
                val lista = snap.documents.mapNotNull { d -> parsePedido(d) }
                    .sortedByDescending { it.creadoMillis }
                onResult(lista)
            }
            .addOnFailureListener { onResult(emptyList()) }
    }

    @Suppress("UNCHECKED_CAST")
    private fun parsePedido(doc: DocumentSnapshot): Pedido? {
        // Documents without productoNombre are skipped by the mapNotNull in cargarMisPedidos.
        val productoNombre = doc.getString("productoNombre") ?: return null
        val datosMap = (doc.get("datos") as? Map<String, Any>)
            ?.mapValues { it.value.toString() } ?: emptyMap()
        val fotos = (doc.get("fotosUrls") as? List<*>)?.filterIsInstance<String>() ?: emptyList()
        // A missing creado timestamp gives creadoMillis 0, which sorts such orders last.
        val ts = doc.getTimestamp("creado")
        return Pedido(
            id = doc.id,
            productoNombre = productoNombre,
            estado = doc.getString("estado") ?: "pendiente_pago",
            total = (doc.get("total") as? Number)?.toDouble() ?: 0.0,
            sena = (doc.get("sena") as? Number)?.toDouble() ?: 0.0,
            material = doc.getString("material") ?: "",
            cantidad = (doc.get("cantidad") as? Number)?.toInt() ?: 1,
            ancho = (doc.get("ancho") as? Number)?.toDouble() ?: 0.0,
            alto = (doc.get("alto") as? Number)?.toDouble() ?: 0.0,
            medidaUnidad = doc.getString("medidaUnidad") ?: "",
            fotosUrls = fotos,
            datos = datosMap,
            creadoMillis = ts?.toDate()?.time ?: 0L,
        )
    }

    /** Sube todas las fotos en paralelo y devuelve las download URLs de las que se subieron. */
    private fun subirFotos(pedidoId: String, fotos: List<Uri>, onListo: (List<String>) -> Unit) {
        val urls = mutableListOf<String>()
        // Counts down once per finished upload, success or failure. With 3 photos where one fails,
        // onListo runs after the third callback with 2 URLs, in completion order rather than index
        // order.
        var pendientes = fotos.size
        fotos.forEachIndexed { i, uri ->
            val ref = storage.reference.child("pedidos/$pedidoId/foto_$i.jpg")
            ref.putFile(uri)
                .continueWithTask { t -> if (!t.isSuccessful) throw t.exception ?: Exception("upload"); ref.downloadUrl }
                .addOnSuccessListener { dl -> urls.add(dl.toString()); pendientes--; if (pendientes == 0) onListo(urls) }
                .addOnFailureListener { pendientes--; if (pendientes == 0) onListo(urls) }
        }
    }
}
