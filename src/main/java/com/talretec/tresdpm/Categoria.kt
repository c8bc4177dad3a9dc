package com.talretec.tresdpm

/** Categoría del catálogo. `padre=null` => categoría madre. */
data class Categoria(val id: String, val nombre: String, val padre: String?, val orden: Int)
