package com.talretec.tresdpm

/**
 * Groups Producto items under one subrama; nothing here prevents an empty prods list.
 */
data class SubUI(
    val nombre: String?,   // null si la subrama no tiene nombre
    val prods: List<Producto>
)
