/*
 * Holds one order as a value record with read-only fields: product name, status, total and sena
 * amounts, dimensions with their unit, photo URLs, form data and creation time.
 */
package com.talretec.tresdpm

data class Pedido(
    val id: String, val productoNombre: String, val estado: String,
    val total: Double, val sena: Double, val material: String,
    val cantidad: Int, val ancho: Double, val alto: Double,
    val medidaUnidad: String, val fotosUrls: List<String>,
    val datos: Map<String, String>, val creadoMillis: Long
)
