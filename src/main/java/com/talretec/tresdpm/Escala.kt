package com.talretec.tresdpm

/** Escala de precio desde. */
data class Escala(val desde: Int, val tipo: String, val valor: Double)
