package com.talretec.tresdpm

/** Opción de color. */
data class ColorOpc(val nombre: String, val hex: Long)
