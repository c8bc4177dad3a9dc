package com.talretec.tresdpm

/** Contacto / Redes sociales. */
data class Contacto(
    val whatsapp: String = "",
    val instagram: String = "",
    val facebook: String = "",
    val web: String = "",
    val telefono: String = ""
)
