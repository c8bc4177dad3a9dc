package com.talretec.tresdpm

/** Producto del catálogo (`productos` en Firestore). */
data class Producto(
    val id: String,
    val nombre: String,
    val descripcion: String,
    val tipoCobro: String,          // "m2", "unidad" o "fijo"
    val precioBase: Double,
    val medidaUnidad: String,
    val medidaMin: Double,
    val medidaMax: Double,
    val materiales: List<MaterialItem>,
    val campos: List<String>,
    val imagenUrl: String?,
    val orden: Int,
    val categoriaId: String?,
    val categoriaMadreId: String?,
    val enPromo: Boolean,
    val oferta: Boolean,
    val descuento: Int,
    val precioOferta: Double?,
    val escalas: List<Escala>
)
