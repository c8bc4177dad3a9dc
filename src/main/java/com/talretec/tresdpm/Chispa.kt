package com.talretec.tresdpm

/** Chispa en coordenadas normalizadas (0..1). */
internal data class Chispa(
    val x: Float,       // fase horizontal
    val vel: Float,     // velocidad de subida (factor)
    val r: Float,       // radio base
    val fase: Float,    // fase de parpadeo
    val drift: Float    // oscilación lateral
)
