package com.talretec.tresdpm

/** Promo publicada por la gráfica (`promos` en Firestore). */
data class Promo(
    val id: String,
    val imagenUrl: String?,
    val titulo: String,
    val link: String,
    val orden: Int,
    val descripcion: String,
    val seccion: String,
    val videoUrl: String?,
    val mediaTipo: String,          // "imagen" o "video"
    val mostrarLogo: Boolean,
    val productoId: String?
)
