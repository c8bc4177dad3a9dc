/*
 * Brand colors as ARGB values; the leading 0xFF makes each fully opaque.
 */
package com.talretec.tresdpm

import androidx.compose.ui.graphics.Color

// Paleta de la marca.
val Navy = Color(0xFF073852)
val NavyDark = Color(0xFF052838)
val Cyan = Color(0xFF00A7DC)
val Rojo = Color(0xFFE30613)
val Blanco = Color(0xFFFFFFFF)
val GrisTexto = Color(0xFFAEC9D8)
