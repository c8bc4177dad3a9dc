/*
 * Loads catalog products and promos from Firestore and turns their documents into Producto and
 * Promo objects, filling defaults for missing or mistyped fields. The list loaders fetch a whole
 * collection, parse each document, drop hidden ones and sort by orden, while the single loaders
 * fetch one document by id. Every loader answers once through its callback, and a Firestore
 * failure becomes an empty list or null rather than an error.
 */
package com.talretec.tresdpm

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore

object CatalogoRepo {
    /**
     * This is a getter, so FirebaseFirestore.getInstance() is called on every access instead of
     * being stored.
     */
    private val db get() = FirebaseFirestore.getInstance()

    /** Carga los productos visibles (activo != false), ordenados por su campo orden. */
    fun cargarProductos(onResult: (List<Producto>) -> Unit) {
        db.collection("productos").get()
            .addOnSuccessListener { snap ->
                val lista = snap.documents
                    .mapNotNull { doc -> parseProducto(doc) }
                    .sortedBy { it.orden }
                onResult(lista)
            }
            .addOnFailureListener { onResult(emptyList()) }
    }

    /** Carga las promos activas, ordenadas por su campo orden. */
    fun cargarPromos(onResult: (List<Promo>) -> Unit) {
        db.collection("promos").get()
            .addOnSuccessListener { snap ->
                val lista = snap.documents
                    .mapNotNull { doc -> parsePromo(doc) }
                    .sortedBy { it.orden }
                onResult(lista)
            }
            .addOnFailureListener { onResult(emptyList()) }
    }

    /** Convierte un documento de productos en Producto (null si no tiene nombre o está inactivo). */
    private fun parseProducto(doc: DocumentSnapshot): Producto? {
        val nombre = doc.getString("nombre") ?: return null
        // Only an explicit false hides the product; a missing activo field reads as null, so the
        // product stays visible.
        if (doc.getBoolean("activo") == false) return null
        val matsRaw = doc.get("materiales") as? List<*> ?: emptyList<Any>()
        // List entries that are not maps are dropped, and entries whose nombre is missing or blank
        // are filtered out after conversion.
        @Suppress("UNCHECKED_CAST")
        val mats = matsRaw.mapNotNull { m ->
            (m as? Map<String, Any>)?.let {
                MaterialItem(
                    nombre = it["nombre"] as? String ?: "",
                    recargo = (it["recargo"] as? Number)?.toDouble() ?: 0.0
                )
            }
        }.filter { it.nombre.isNotBlank() }
        // Entries in campos that are not strings are silently discarded.
        val campos = (doc.get("campos") as? List<*> ?: emptyList<Any>())
            .filterIsInstance<String>()
        @Suppress("UNCHECKED_CAST")
        val escalas = (doc.get("escalas") as? List<*> ?: emptyList<Any>())
            .mapNotNull { e ->
                (e as? Map<String, Any>)?.let {
                    // Tiers need a positive desde and valor and are sorted by desde, so valid
                    // entries with desde 10, 0 and 5 keep 5 then 10. A missing tipo defaults to
                    // fijo.
                    Escala(
                        desde = (it["desde"] as? Number)?.toInt() ?: 0,
                        tipo  = it["tipo"] as? String ?: "fijo",
                        valor = (it["valor"] as? Number)?.toDouble() ?: 0.0
                    )
                }
            }.filter { it.desde > 0 && it.valor > 0.0 }
            .sortedBy { it.desde }
        // The optional fields imagenUrl, categoriaId, categoriaMadreId and precioOferta stay null
        // when absent, and the others fall back to empty strings, zeros, false, fijo or cm.
        return Producto(
            id = doc.id,
            nombre = nombre,
            descripcion = doc.getString("descripcion") ?: "",
            tipoCobro = doc.getString("tipoCobro") ?: "fijo",
            precioBase = (doc.get("precioBase") as? Number)?.toDouble() ?: 0.0,
            medidaUnidad = doc.getString("medidaUnidad") ?: "cm",
            medidaMin = (doc.get("medidaMin") as? Number)?.toDouble() ?: 0.0,
            medidaMax = (doc.get("medidaMax") as? Number)?.toDouble() ?: 0.0,
            materiales = mats,
            campos = campos,
            imagenUrl = doc.getString("imagenUrl"),
            orden = (doc.get("orden") as? Number)?.toInt() ?: 0,
            categoriaId = doc.getString("categoriaId"),
            categoriaMadreId = doc.getString("categoriaMadreId"),
            enPromo = doc.getBoolean("enPromo") == true,
            oferta = doc.getBoolean("oferta") == true,
            descuento = (doc.get("descuento") as? Number)?.toInt() ?: 0,
            precioOferta = (doc.get("precioOferta") as? Number)?.toDouble(),
            escalas = escalas
        )
    }

    /** Promo del documento, o null si está marcada como inactiva. */
    private fun parsePromo(doc: DocumentSnapshot): Promo? {
        // This uses the same visibility rule as products: only activo == false excludes the promo.
        if (doc.getBoolean("activo") == false) return null
        return promoDeDoc(doc)
    }

    /** Carga UNA promo por id. */
    fun cargarPromo(id: String, onResult: (Promo?) -> Unit) {
        // Unlike cargarPromos, this path applies no activo check, so an inactive promo is still
        // returned by id.
        db.collection("promos").document(id).get()
            .addOnSuccessListener { onResult(promoDeDoc(it)) }
            .addOnFailureListener { onResult(null) }
    }

    /** Convierte un DocumentSnapshot de promos en Promo (null si no existe). */
    private fun promoDeDoc(doc: DocumentSnapshot): Promo? =
        if (!doc.exists()) null
        else Promo(
            id = doc.id,
            imagenUrl = doc.getString("imagenUrl"),
            titulo = doc.getString("titulo") ?: "",
            link = doc.getString("link") ?: "",
            orden = (doc.get("orden") as? Number)?.toInt() ?: 0,
            descripcion = doc.getString("descripcion") ?: "",
            seccion = doc.getString("seccion") ?: "",
            videoUrl = doc.getString("videoUrl"),
            mediaTipo = doc.getString("mediaTipo") ?: "imagen",
            mostrarLogo = doc.getBoolean("mostrarLogo") == true,
            productoId = doc.getString("productoId")
        )

    /** Carga UN producto por id. null si no existe. */
    fun cargarProducto(id: String, onResult: (Producto?) -> Unit) {
        // A missing document yields null, as does an existing one that parseProducto rejects for
        // lacking nombre or having activo false.
        db.collection("productos").document(id).get()
            .addOnSuccessListener { doc ->
                onResult(if (doc.exists()) parseProducto(doc) else null)
            }
            .addOnFailureListener { onResult(null) }
    }
}
